/*
 * Bundles a CardMainActivity, a topic id string and an int position into one TaskObject, each set
 * and read through a plain accessor pair.
 */
package com.welverix.knowledgetoolkit.model;

import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;

public class CardTaskObject extends TaskObject {

    /**
     * No defaults are set: the activity and topic id start null and the position starts at 0.
     */
    private CardMainActivity cardMainActivity;
    private String topicId;
    private int position;

    public CardMainActivity getCardMainActivity() {
        return cardMainActivity;
    }

    public void setCardMainActivity(CardMainActivity cardMainActivity) {
        this.cardMainActivity = cardMainActivity;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
