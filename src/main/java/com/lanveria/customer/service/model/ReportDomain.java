package com.lanveria.customer.service.model;

/** One report the user submits. */
public class ReportDomain {

    private String reportMid;
    private String reportData;
    private int reportType;
    private String reportContent;
    private String reportPics;

    public String getReportMid() {
        return reportMid;
    }

    public void setReportMid(String reportMid) {
        this.reportMid = reportMid;
    }

    public String getReportData() {
        return reportData;
    }

    public void setReportData(String reportData) {
        this.reportData = reportData;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    /** The uploaded pictures' urls, a JSON array. */
    public String getReportPics() {
        return reportPics;
    }

    public void setReportPics(String reportPics) {
        this.reportPics = reportPics;
    }
}
