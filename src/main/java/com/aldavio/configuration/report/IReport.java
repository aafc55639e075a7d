/*
 * Report contract; ReportUtil creates each implementation with its no-argument constructor and
 * calls generateReport.
 */
package com.aldavio.configuration.report;

public interface IReport
{
    void generateReport();
}
