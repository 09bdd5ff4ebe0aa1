// Stand-in for the Facebook SDK's game request content; not the vendor's code. Holds the title,
// message, recipients and filter of a game request.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the title, message, recipients and filters are held. The SDK class also carries data, an
 * action type, an object id and suggestions.
 */
public final class GameRequestContent {

    public enum Filters { APP_USERS, APP_NON_USERS }

    private final String title;
    private final Filters filters;
    private final String message;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        filters = builder.filters;
        message = builder.message;
        recipients = builder.recipients;
    }

    public String getTitle() {
        return title;
    }

    public Filters getFilters() {
        return filters;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static final class Builder {
        private String title;
        private Filters filters;
        private String message;
        private List<String> recipients = new ArrayList<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients == null ? new ArrayList<String>() : new ArrayList<>(recipients);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
