package in.sydavel.android.data.model;

/**
 * One inbox SMS offered for reporting. timeStamp is the inbox "date" column as text (epoch
 * milliseconds); service and circle are ServiceEnum and CircleEnum names of the SIM that received
 * it, or null when that SIM is unknown.
 */
public class BulkReportSingleSms {
    private String address;
    private String body;
    private String timeStamp;
    private String service;
    private String circle;

    public BulkReportSingleSms(String address, String body, String timeStamp, String service, String circle) {
        this.address = address;
        this.body = body;
        this.timeStamp = timeStamp;
        this.service = service;
        this.circle = circle;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getService() {
        return service;
    }

    public String getCircle() {
        return circle;
    }
}
