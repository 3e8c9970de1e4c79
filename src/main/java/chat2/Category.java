package chat2;

import java.io.Serializable;

/** A room message entry, filtered by its local phone and listed by its local address. */
public class Category implements Serializable {
    private final String phoneLocal;
    private final String addressLocal;
    private String voiceGroup;
    private String content;

    public Category(String phoneLocal, String addressLocal) {
        this.phoneLocal = phoneLocal;
        this.addressLocal = addressLocal;
    }

    public String getPhoneLocal() {
        return phoneLocal;
    }

    public String getAddressLocal() {
        return addressLocal;
    }

    public String getVoiceGroup() {
        return voiceGroup;
    }

    public String getContent() {
        return content;
    }
}
