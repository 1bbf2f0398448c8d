/*
 * Holds two ordered lists, params and values, and a success flag. The flag starts false, so
 * isValid reports false until setSuccess(true) is called.
 */
package bririnor.isentech.com.bririnor.entry;

import java.util.ArrayList;

/**
 * One request's parameters (param 0 is checkVersion's flag) and its answer's values, in the order
 * they were added. Getters return null past the end.
 */
public class ResultParams {
    private final int typeCode;
    private boolean success = false;
    private ArrayList<Object> params = new ArrayList<>();
    private ArrayList<Object> values = new ArrayList<>();

    public ResultParams(int typeCode) {
        this.typeCode = typeCode;
    }

    public void addParam(Object param) {
        params.add(param);
    }

    public void setParam(int index, Object param) {
        // This only replaces an existing slot. The index must be below the number of params added
        // so far, otherwise ArrayList throws IndexOutOfBoundsException.
        params.set(index, param);
    }

    public Object getParam(int index) {
        // Only indexes at or past the end give null. A negative index still reaches ArrayList.get
        // and throws.
        return index < params.size() ? params.get(index) : null;
    }

    public void addData(Object value) {
        values.add(value);
    }

    public Object getValue(int index) {
        return index < values.size() ? values.get(index) : null;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isValid() {
        return success;
    }
}
