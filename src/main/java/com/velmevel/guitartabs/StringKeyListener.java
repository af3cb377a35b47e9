/*
 * Single-method callback; implementers receive a string index and a key number.
 */
package com.velmevel.guitartabs;

interface StringKeyListener {
    void onStringKey(int stringIndex, int key);
}
