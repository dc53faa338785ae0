public final class IntHashMap {

    private int buckets;

    private int[][] keys;

    private Object[][] values;

    public IntHashMap(int n) {
        buckets = n;
        keys = new int[n][];
        values = new Object[n][];
    }

    public final Object get(int key) {
        if (keys == null || values == null) {
            keys = new int[buckets][];
            values = new Object[buckets][];
        }

        int slot = hash(key);
        int i = findIndex(slot, key);

        if (i < 0) {
            return null;
        }
        return values[slot][i];
    }

    public final void put(int key, Object value) {
        if (keys == null || values == null) {
            keys = new int[buckets][];
            values = new Object[buckets][];
        }

        int slot = hash(key);
        int i = findIndex(slot, key);

        if (i != -1) {
            values[slot][i] = value;
        } else {
            if (keys[slot] == null) {
                keys[slot] = new int[1];
                keys[slot][0] = key;
                values[slot] = new Object[1];
                values[slot][0] = value;
            } else {
               boolean replaced = false;
                for (int i1 = 0; i1 < keys[slot].length; i1++) {
                    if (keys[slot][i1] == key) {
                        values[slot][i1] = value;
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    int[] keyArray = new int[keys[slot].length + 1];
                    Object[] valueArray = new Object[values[slot].length + 1];
                    for (int i2 = 0; i2 < keys[slot].length; i2++) {
                        keyArray[i2] = keys[slot][i2];
                        valueArray[i2] = values[slot][i2];
                    }
                    keyArray[keyArray.length - 1] = key;
                    valueArray[valueArray.length - 1] = value;
                    keys[slot] = keyArray;
                    values[slot] = valueArray;
                }
            }
        }
    }

    private int findIndex(int slot, int key) {
        if (keys[slot] != null) {
            for (int i = 0; i < keys[slot].length; i++) {
                if (keys[slot][i] == key) {
                    return i;
                }
            }
        }

        return -1;
    }

    private int hash(int key) {
        int multiplier = -1644122275;

        int hc = (((key + multiplier) * multiplier - multiplier) * multiplier - multiplier + key) * multiplier - multiplier;
        return ((hc ^ hc >> 10) * multiplier - multiplier >>> 16) % keys.length;
    }

    public final void remove(int key, boolean recycle) {
        if (keys == null) {
            return;
        }
        int slot = hash(key);
        int i = findIndex(slot, key);

        if (i < 0) {
            return;
        }

        if (recycle) {
            ((Animation) values[slot][i]).release();
        }
        values[slot][i] = null;
    }

    public final void clear(boolean recycle) {
        if (keys == null) {
            return;
        }
        for (int slot = 0; slot < keys.length; slot++) {
            if (values[slot] != null) {
                for (int i = 0; i < values[slot].length; i++) {
                    if (recycle && values[slot][i] != null) {
                        ((Animation) values[slot][i]).release();
                    }
                    values[slot][i] = null;
                }
            }
        }
        keys = null;
        values = null;
    }
}
