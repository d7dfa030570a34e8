/*
 * Pairs one usage report file with the utility that owns it, so the file can be read as text or
 * bytes through that utility's reading methods.
 */
package com.lanveto.licensingUsage.client.configUtils;

import java.io.File;

public class UsageReportFileEntity {

	private File m_fleLogFile;
	public URTUsageReportFileUtil m_URTUsageReportFileUtil;
	public UsageReportFileEntity(URTUsageReportFileUtil reportFileUtil, File fleLogFile)
	{
		m_URTUsageReportFileUtil = reportFileUtil;
		m_fleLogFile = fleLogFile;
	}
	

	/**
	 * Lines come back each ending in "\n", and an empty string is returned if reading fails.
	 */
	protected String getUsageReportString()
	{
		return m_URTUsageReportFileUtil.getFileContentsAsString(m_fleLogFile);
	}

	protected File getUsageReportFile()
	{
		return m_fleLogFile;
	}
	
	protected byte[] getUsageReportBytes()
	{
		return m_URTUsageReportFileUtil.getFileContentsAsBytes(m_fleLogFile);
	}
}
