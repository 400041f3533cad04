package com.welverix.knowledgetoolkit.model;

public abstract class CardContent extends DataContent {

    private long uid;
    public long getUid() {
        return uid;
    }
    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Id is the 1-based position among the parent's children, so it changes when siblings move. It
     * is 0 when the item is not in the list.
     */
    @Override
    public int getId() {
        return getParent().getChildren().indexOf(this) + 1;
    }

    /**
     * A Question marker in the text gives a Question, a KnowledgeContent marker a KnowledgeContent;
     * anything else, such as the end-of-file tail left in an empty card's list, gives null.
     * Returns null if construction throws.
     */
    public static CardContent getCardContent(String commonJson, InfoBase parent) throws InterruptedException {
        try {
            if (commonJson.indexOf(Question.qspSplit) != -1) {
                return new Question(parent);
            } else if (commonJson.indexOf(KnowledgeContent.lspSplit) != -1) {
                return new KnowledgeContent(parent);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static CardContent getCardContentQuestionChildren(String commonJson, InfoBase parent) throws InterruptedException {
        try {
            // Options is tested before Option, and the parent is cast to match. A parent of the
            // wrong class throws and yields null.
            if (commonJson.indexOf(Options.osspSplit) != -1) {
                return new  Options ((Question)parent);
            }else if (commonJson.indexOf(Option.ospSplit) != -1) {
                return new  Option ((Options)parent);
            }
            else {
                return new KnowledgeContent(parent);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
