package in.sydavel.android.data.model;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * One USSD favourite of the home-screen widget, stored in Firebase Realtime Database at
 * users/{uid}/widgets/{accessInfoId} with the time of adding as its priority. Mapped through the
 * no-arg constructor and the getters and setters.
 * callingOption is the SIM slot to dial with: "0", "1", or "2" to ask each time.
 */
@IgnoreExtraProperties
public class USSDWidgetFavorites {

    private String id;

    private String service;

    private String title;

    private String circle;

    private String codeId;

    private String number;

    private String callingOption;

    public USSDWidgetFavorites() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCircle() {
        return circle;
    }

    public void setCircle(String circle) {
        this.circle = circle;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCallingOption() {
        return callingOption;
    }

    public void setCallingOption(String callingOption) {
        this.callingOption = callingOption;
    }
}
