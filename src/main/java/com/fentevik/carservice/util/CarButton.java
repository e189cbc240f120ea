package com.fentevik.carservice.util;

/**
 * Representation of a button pressed on an interface device
 */
public class CarButton {

    /** Index of the pressed button */
    private int buttonIndex;

    /** Length of the press */
    private byte pressLength;

    /** Number of presses of the button */
    private int count;

    /**
     * Constructor, the press length will be set to 5 and the count to 1
     *
     * @param buttonIndex
     *            the index of the button pressed
     */
    public CarButton(final int buttonIndex) {
        super();
        this.buttonIndex = buttonIndex;
        // Without an explicit length, the press length is 5.
        pressLength = 5;
        count = 1;
    }

    /**
     * Constructor, the count will be set to 1
     *
     * @param buttonIndex
     *            the index of the button pressed
     * @param pressLength
     *            the length of the press
     */
    public CarButton(final int buttonIndex, final byte pressLength) {
        // Count 1 means a single press.
        super();
        this.buttonIndex = buttonIndex;
        this.pressLength = pressLength;
        count = 1;
    }

    /**
     * Constructor
     *
     * @param buttonIndex
     *            the index of the button pressed
     * @param pressLength
     *            the length of the press
     * @param count
     *            the number of consecutive presses
     */
    public CarButton(final int buttonIndex, final byte pressLength, final int count) {
        // There is no range check. Negative indices, press lengths or counts are stored as given.
        super();
        this.buttonIndex = buttonIndex;
        this.pressLength = pressLength;
        this.count = count;
    }

    public int getButtonIndex() {
        return buttonIndex;
    }

    public int getCount() {
        return count;
    }

    /**
     * A byte holds -128 to 127, so longer presses cannot be represented.
     */
    public byte getPressLength() {
        return pressLength;
    }

    /**
     * Debug format, e.g. index 3 with defaults gives "CarButton{buttonIndex=3, pressLength=5,
     * count=1}".
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("CarButton{");
        stringBuilder.append("buttonIndex=");
        stringBuilder.append(buttonIndex);
        stringBuilder.append(", ");
        stringBuilder.append("pressLength=");
        stringBuilder.append(pressLength);
        stringBuilder.append(", ");
        stringBuilder.append("count=");
        stringBuilder.append(count);
        stringBuilder.append("}");

        return stringBuilder.toString();
    }

}
