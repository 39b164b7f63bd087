/*
 * Holds an int with a change flag: setValue raises it only for a differing value, takeChanged
 * returns and clears it, setValueSilently never touches it.
 */
package com.norralin.ubimaplib.Utils;

public class DirtyIntHolder {

    private int value = -9981;
    private boolean changed = false;

    public synchronized boolean takeChanged(){
        boolean ret = changed;
        changed = false;
        return ret;
    }
    public synchronized void setValue(int value){
        if(value == this.value) return;
        this.value = value;
        changed = true;
    }
    public synchronized void setValueSilently(int value){
        this.value = value;
    }

}
