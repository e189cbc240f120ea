/*
 * Holds a named event that can carry one typed value at a time. Each setter stores its value and
 * retags the event; each getter checks that tag and throws UnsupportedOperationException on a
 * mismatch. toJson and toString read the same tag to pick which field to output, so the last
 * setter called decides what is read, serialized and printed.
 */
package com.fentevik.carservice.event;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.fentevik.carservice.util.JsonSerializable;

public abstract class Event implements Payload {

    private String stringValue = "";
    private byte byteValue = 0;
    private int intValue = 0;
    private double doubleValue = 0.0;
    private boolean booleanValue = false;
    private Object objectValue = null;
    private List listValue = null;
    protected String action;
    /**
     * Tag naming the current value kind; changed only by the setters, and never null.
     */
    private EventType type;

    /**
     * @param action The name of the event.
     */
    public Event(final String action) {
        this.action = action;
        // Starting at EMPTY makes every value getter throw until a setter runs.
        this.type = EventType.EMPTY;
    }

    /*************************************************************
     *    value setters
     *************************************************************/

    public void setStringValue(String str) {
        this.stringValue = str;
        // Retagging leaves any earlier value in its field but makes it unreachable through the
        // getters.
        this.type = EventType.STRING;
    }

    public void setByteValue(byte b) {
        this.byteValue = b;
        this.type = EventType.BYTE;
    }

    public void setIntValue(int i) {
        this.intValue = i;
        this.type = EventType.INT;
    }

    public void setDoubleValue(double d) {
        this.doubleValue = d;
        this.type = EventType.DOUBLE;
    }

    public void setBooleanValue(boolean b) {
        this.booleanValue = b;
        this.type = EventType.BOOLEAN;
    }

    public void setObjectValue(Object o) {
        this.objectValue = o;
        this.type = EventType.OBJECT;
    }

    /**
     * The list is kept by reference, so later changes show in toJson and toString; both call
     * size() on it, so it must not be null.
     */
    public void setListValue(List l) {
        this.listValue = l;
        this.type = EventType.LIST;
    }

    /*************************************************************
     *    value getters
     *************************************************************/

    /**
     * @return The name of the event.
     */
    public String getAction() {
        return action;
    }

    public boolean getBooleanValue() {
        if (!EventType.BOOLEAN.equals(this.type)) {
            throw new UnsupportedOperationException("Event is not of type BOOLEAN - cannot get boolean value. Event type is: " + this.type);
        }
        return booleanValue;
    }

    public byte getByteValue() {
        // BYTE values can be read here and shown by toString, but toJson writes none for them.
        if (!EventType.BYTE.equals(this.type)) {
            throw new UnsupportedOperationException("Event is not of type BYTE - cannot get byte value. Event type is: " + this.type);
        }
        return byteValue;
    }

    public double getDoubleValue() {
        if (!EventType.DOUBLE.equals(this.type)) {
            throw new UnsupportedOperationException("Event is not of type DOUBLE - cannot get double value. Event type is: " + this.type);
        }
        return doubleValue;
    }

    public int getIntValue() {
        if (!EventType.INT.equals(this.type)) {
            throw new UnsupportedOperationException("Event is not of type INT - cannot get int value. Event type is: " + this.type);
        }
        return intValue;
    }

    public Object getObjectValue() {
        if (!EventType.OBJECT.equals(this.type)) {
            throw new UnsupportedOperationException("Event is not of type OBJECT - cannot get Object value. Event type is: " + this.type);
        }
        // May return null when setObjectValue(null) was called, since the tag is still OBJECT.
        return objectValue;
    }

    public String getStringValue() {
        if (!EventType.STRING.equals(this.type)) {
            throw new UnsupportedOperationException("Event is not of type STRING - cannot get String value. Event type is: " + this.type);
        }
        return stringValue;
    }

    /**
     * Returns the event as a JSON array string: the action, followed by the
     * value for STRING, INT, DOUBLE and BOOLEAN events, by the serialized
     * object for OBJECT events holding a {@link JsonSerializable}, and by a
     * nested array of the supported elements for LIST events.
     *
     * @return The JSON string.
     */
    public String toJson() throws JSONException {
        // Example: action "A" with INT value 5 gives ["A",5]; an EMPTY or BYTE event with that
        // action gives ["A"].
        JSONArray array = new JSONArray();
        array.put(this.action);
        if (EventType.STRING.equals(this.type)) {
            array.put(this.stringValue);
        } else if(EventType.INT.equals(this.type)) {
            array.put(this.intValue);
        } else if (EventType.DOUBLE.equals(this.type)) {
            // JSONArray.put(double) throws JSONException for NaN or infinite values, and toJson
            // lets it propagate.
            array.put(this.doubleValue);
        } else if (EventType.BOOLEAN.equals(this.type)) {
            array.put(this.booleanValue);
        } else if (EventType.OBJECT.equals(this.type) && this.objectValue instanceof JsonSerializable) {
            array.put(((JsonSerializable) this.objectValue).toJson());
        } else if (EventType.LIST.equals(this.type)) {
            JSONArray subArray = new JSONArray();
            // Unsupported elements, including null, are skipped, so ["x", 2, new Object()] gives
            // the nested array ["x",2].
            for (int i = 0; i < this.listValue.size(); i++) {
                Object o = this.listValue.get(i);
                if (o instanceof String) {
                    subArray.put((String) o);
                } else if (o instanceof Integer) {
                    subArray.put((Integer) o);
                } else if (o instanceof Long) {
                    subArray.put((Long) o);
                } else if (o instanceof Double) {
                    subArray.put((Double) o);
                } else if (o instanceof Boolean) {
                    subArray.put((Boolean) o);
                } else if (o instanceof JsonSerializable) {
                    subArray.put(((JsonSerializable) o).toJson());
                }
            }

            // The whole list becomes one element, e.g. ["A",["x",2]], rather than being flattened
            // into the outer array.
            array.put(subArray);
        }

        return array.toString();
    }

    /**
     * Gets the string representation of this event.
     *
     * @return A string representation of the object.
     */
    @Override
    public String toString() {
        // Unlike toJson this shows BYTE values and any OBJECT via its own toString, while lists
        // show only their size.
        String str = "{ class: " + this.getClass().getSimpleName() + "; action: " + this.action + "; type: ";

        switch(this.type) {
            case EMPTY:
                str += "EMPTY }";
                break;
            case STRING:
                str += "STRING; value: " + this.stringValue + " }";
                break;
            case BYTE:
                str += "BYTE; value: " + this.byteValue + " }";
                break;
            case INT:
                str += "INT; value: " + this.intValue + " }";
                break;
            case DOUBLE:
                str += "DOUBLE; value: " + this.doubleValue + " }";
                break;
            case BOOLEAN:
                str += "BOOLEAN; value: " + this.booleanValue + " }";
                break;
            case OBJECT:
                str += "OBJECT; value: " + this.objectValue + " }";
                break;
            case LIST:
                str += "LIST; value.size: " + this.listValue.size() + " }";
                break;
            // Reached only by an EventType constant without its own case; all eight currently have
            // one.
            default:
                str += "EMPTY }";
        }

        return str;
    }

    /**
     * Private, so callers learn the kind only from toString or by which getter succeeds.
     */
    private enum EventType {
        EMPTY, STRING, BYTE, INT, DOUBLE, BOOLEAN, OBJECT, LIST;
    }
}
