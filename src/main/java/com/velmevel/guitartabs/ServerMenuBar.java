/*
 * Defines the menu bar for the server browsing screen as four items: a close button, a spacer, and
 * web Back and Forward buttons. The ids set here are the ones
 * ServerMenuBarView.onSelectMenuItemClick acts on: 0 finishes the activity, and 8 and 9 go back
 * and forward. The spacer's -1 matches no case.
 */
package com.velmevel.guitartabs;

import android.graphics.Rect;

public class ServerMenuBar extends MenuBar
{
    @Override
    void loadItems()
    {
        int NUM_ITEMS = 4;
        _items = new MenuBarItem[NUM_ITEMS];
        Rect bounds = new Rect();

        _tpaint.setTextSize(_textSize);

        MenuBarItem item = new MenuBarItem();
        item._text = "Back";
        item._isSpace = false;
        _tpaint.getTextBounds(item._text, 0, item._text.length(), bounds);
        // The close item is 35 points wide plus _offset, and the two web items are 18 points plus
        // _offset, each converted to pixels by pointToPx.
        float v = pointToPx(35f);
        item._width = (int)(_offset + v);
        item._id = 0; // close the activity
        _items[0] = item;

        item = new MenuBarItem();
        item._text = "";
        item._isSpace = true;
        item._width = 0;
        item._id = -1; // no action
        _items[1] = item;
        // The spacer is also stored in the MenuBar field _midSpace, with a starting width of 0.
        _midSpace = item;

        item = new MenuBarItem();
        item._text = "Back";
        item._isSpace = false;
        v = pointToPx(18f);

        item._width = (int)v;
        item._width += _offset;
        item._id = 8; // web back
        _items[2] = item;

        item = new MenuBarItem();
        item._text = "Forward";
        item._isSpace = false;
        v = pointToPx(18f);

        item._width = (int)v;
        item._width += _offset;
        item._id = 9; // web forward
        _items[3] = item;

        // Runs only after every slot of _items is filled, so the bounds pass sees all four widths.
        setItemsBounds();
    }

}
