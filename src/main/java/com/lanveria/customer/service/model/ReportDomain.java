/*
 * The setters fill the draft, and toString writes all six fields as JSON. reportType goes in as a
 * number and the strings go in as given. getReportPics gives the uploaded urls, while
 * reportTmpPics has only a setter and leaves the object only through toString.
 */
package com.lanveria.customer.service.model;

import org.json.JSONException;
import org.json.JSONObject;

/** One report the user submits. */
public class ReportDomain {

    private String reportMid;
    private String reportData;
    private int reportType;
    private String reportContent;
    private String reportPics;
    /** The picked pictures' local uris, a JSON array, kept with the draft. */
    private String reportTmpPics;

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

    public void setReportTmpPics(String reportTmpPics) {
        this.reportTmpPics = reportTmpPics;
    }

    /** The draft as JSON: report_mid, report_data, report_type, report_content, report_pics, report_tmp_pics. */
    @Override
    public String toString() {
        try {
            // org.json's put with a null value removes the key instead of storing null, so any
            // field left unset is absent from the output.
            return new JSONObject().put("report_mid", reportMid).put("report_data", reportData)
                    .put("report_type", reportType).put("report_content", reportContent)
                    .put("report_pics", reportPics).put("report_tmp_pics", reportTmpPics).toString();
        } catch (JSONException e) {
            // A failure yields an empty JSON object rather than an exception, so callers always
            // get parseable text.
            return "{}";
        }
    }
}
