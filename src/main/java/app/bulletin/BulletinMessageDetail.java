package app.bulletin;

import java.io.Serializable;

/**
 * A stored bulletin opened for reading: its head, the reply it asks for (ResponseType and
 * ResponseData) and the driver's answer. It travels to the detail screen as a Serializable argument.
 */
public class BulletinMessageDetail implements Serializable {
    private final BulletinItem item;
    private final int responseType;
    private final String responseData;
    private boolean answered;
    private String answer;

    BulletinMessageDetail(BulletinItem item, int responseType, String responseData, boolean answered, String answer) {
        this.item = item;
        this.responseType = responseType;
        this.responseData = responseData;
        this.answered = answered;
        this.answer = answer;
    }

    public BulletinItem getItem() {
        return item;
    }

    public boolean isAnswered() {
        return answered;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(boolean answered, String answer) {
        this.answered = answered;
        this.answer = answer;
    }
}
