// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** One entry of an interaction choice set. */
public class Choice {
    private Integer mChoiceID;
    private String mMenuName;
    private String mSecondaryText;
    private String mTertiaryText;


    /** The id PerformInteraction answers with. */
    public Integer getChoiceID() {
        return mChoiceID;
    }

    /** Sets: the id PerformInteraction answers with. */
    public void setChoiceID(Integer choiceID) {
        mChoiceID = choiceID;
    }

    /** The first line. */
    public String getMenuName() {
        return mMenuName;
    }

    /** Sets: the first line. */
    public void setMenuName(String menuName) {
        mMenuName = menuName;
    }

    /** The second line. */
    public String getSecondaryText() {
        return mSecondaryText;
    }

    /** Sets: the second line. */
    public void setSecondaryText(String secondaryText) {
        mSecondaryText = secondaryText;
    }

    /** The third line. */
    public String getTertiaryText() {
        return mTertiaryText;
    }

    /** Sets: the third line. */
    public void setTertiaryText(String tertiaryText) {
        mTertiaryText = tertiaryText;
    }
}
