/*
 * Carries one message to the message screen. SmartHelper.ShowMessageIntent fills it with a
 * dd-MM-yyyy date, and StartMessageIntent passes it as the "DataObj" extra. Implementing
 * Serializable is what lets it travel through an Intent.
 */
package Models;

import java.io.Serializable;

/**
 * A message for the message screen: subject, text, date and whether it comes from activation.
 */
public class SoftErrors implements Serializable {
    private String subject;
    private String message;
    private String publishedAt;
    private boolean showActivation;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public boolean getShowActivation() {
        return showActivation;
    }

    public void setShowActivation(boolean showActivation) {
        this.showActivation = showActivation;
    }
}
