/*
 * Turns touch input into key presses and releases on the shared GameState, screen by screen. When
 * the game state, menu sub-state or screen mode changes, update() rebuilds the layout: rectangular
 * buttons (each bound to a key code), menu row slots and id-sorted touch areas. On every later
 * tick it matches the latest pointer event against that layout. The onPress, onDrag and onRelease
 * handlers only record the pointer (onPress also hit-tests the menu rows at once), so nothing
 * reaches the game until update() runs. Releases are deferred: queueRelease marks a button and the
 * next update sends its keyReleased. On the in-game HUD a virtual pad turns the touch offset from
 * its centre into direction keys, using static pad fields shared with the single instance that
 * getInstance creates.
 */
package com.solsatra.android.GAND.GloftTDKM.S800x480;

/**
 * There is one instance: the constructor is private and getInstance builds it on first use.
 */
public final class TouchMenu
implements InputHandler {
    /**
     * Target of every keyPressed and keyReleased call made by sendKey and sendKeyRelease; the
     * constructor sets it.
     */
    private static GameState gameState;
    private static TouchMenu instance;
    /**
     * Set at the end of updateButtons when some button took this tick's pointer event. update()
     * reads it so the pad does not also act on that touch, then clears it.
     */
    private static boolean menuConsumed = false;
    /**
     * Twelve direction key codes that getDirectionKey indexes as quadrantOffset plus 0, 1 or 2;
     * filled in the static block.
     */
    private static int[] directionTable;
    /**
     * True only after scene 17 in menu state 3 has created the pad touch area; every scene change
     * and every other menu state of scene 17 set it back to false.
     */
    private static boolean padActive;
    /**
     * padKey is the direction key worked out this tick; lastPadKey is the key currently held down.
     * Comparing them lets update() release the old direction before pressing a new one.
     */
    private static int padKey;
    private static int lastPadKey;
    /**
     * Starts at -1; scene 17 menu state 3 sets it to 0. At 0 update() drives the pad continuously;
     * at any other value releaseActive sends one press per area change instead.
     */
    private static int padMode;
    /**
     * Number of menu row records in slots; addSlot stops adding at 20.
     */
    private int slotCount;
    /**
     * Slot index taken on the last press or drag, or -1. hitTest sends a row's key on release only
     * when the release lands in this same slot.
     */
    private int hitIndex;
    /**
     * All three start at -1, so the first update sees a change and builds the layout.
     */
    private int lastScene = -1;
    private int lastSubState = -1;
    private int lastMode = -1;
    /**
     * Copy of the change test made at the start of each update; the scene cases read it to run
     * their layout code only on the tick of a change.
     */
    private boolean sceneChanged = true;
    /**
     * One flag per button, set by queueRelease and consumed by the next update(), which sends
     * keyReleased for each flagged button.
     */
    private boolean[] releaseFlags = new boolean[15];
    private boolean hasRelease = false;
    /**
     * Delayed press: while holdActive is set, update() only counts holdTicks down and skips every
     * other input step. When the count passes below zero, holdAction 1 presses holdButton's key
     * and holdAction 2 sends key 0.
     */
    private boolean holdActive = false;
    private int holdTicks = -1;
    private int holdAction = 0;
    /**
     * While zero or more, update() counts it down and each scene case skips its input handling.
     * resetPointer sets it to -1, which lets input through.
     */
    private int settleTicks = 0;
    /**
     * Fifteen buttons of 8 ints: x, y, width, height, key code, state (0 off, 1 idle, 2 held),
     * group (behaviour 0, 1 or 2 in updateButtons), and hold delay in ticks. The key column is the
     * only one kept through a scene change; the rest are zeroed. Key -9998 is resolved by sendKey.
     */
    private int[][] buttons = new int[][]{{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0}, {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0}, {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0}, {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0}, {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, -9998, 0, 0, 0}};
    /**
     * Per button: frame, x, y and 0, written by layoutSpriteButton next to the sheet stored in
     * buttonSheets.
     */
    private int[][] spriteInfo = new int[][]{{-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}};
    private SpriteSheet[] buttonSheets = new SpriteSheet[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * Drag scrolling in state 19: the pointer y at the press and the offset that each drag tick
     * adds to GameState.scrollY.
     */
    private int dragAnchorY = -1;
    private int scrollDelta = 0;
    /**
     * Target of the delayed press. holdFlags bit 1 resets the pointer, bit 2 sets the button state
     * to holdValue, and bit 4 queues a release. Both places that start a hold use 7, so all three
     * steps run.
     */
    private int holdButton = -1;
    private int holdValue = -1;
    private int holdFlags = 0;
    /**
     * Button that stays reported as pressed for one tick after a tap; see setFocus and
     * isButtonPressed.
     */
    private int focusButton = -1;
    private int focusTicks = 0;
    /**
     * Five ints per slot: x, y, width, height, key. 100 ints hold the 20 slots addSlot allows.
     */
    private int[] slots = new int[100];
    private int unusedCount = 0;
    // Touch areas, 6 ints each: id, x, y, w, h, flags (1 = used, 2 = enabled, 4 = touched)
    private int[] touchPoints = new int[120];
    /**
     * Number of six-int records in use in touchPoints; scene 17 caps it at 20, which fills the 120
     * ints. A scene change drops all records by setting it to 0.
     */
    private int touchTotal = 0;
    /**
     * Starts at -9999, not -1, so the first "no pointer" tick still clears every touched flag.
     */
    private int lastTouchAction = -9999;
    /**
     * Press position of the current pointer event, and the position where the current drag over a
     * touch area began. deltaX and deltaY hold -9999 while no such drag is in progress.
     */
    private int pressX = -9999;
    private int pressY = -9999;
    private int firstX = -9999;
    private int firstY = -9999;
    private int deltaX = -9999;
    private int deltaY = -9999;
    /**
     * pendingIndex is the touch area position hit this tick (-1 for none), and activeIndex is the
     * one from the tick before. releasedId is the id of the area a release landed on. update()
     * compares and clears them after each scene case.
     */
    private int pendingIndex = -1;
    private int activeIndex = -1;
    private int releasedId = -1;
    /**
     * Whether the top corner button (12) and the bottom one (13, or 10 in some states) should be
     * shown; layoutCornerButtons applies them.
     */
    private boolean topVisible;
    private boolean bottomVisible;
    /**
     * Last pointer event: action 2 press, 0 drag, 1 release, -1 none. Coordinates are -9999 when
     * there is no event.
     */
    private int pointerAction;
    private int pointerX;
    private int pointerY;

    /**
     * Stores the game in the static field; pointer fields start cleared so the first update sees
     * no event.
     */
    private TouchMenu(GameState game) {
        this.topVisible = false;
        this.bottomVisible = false;
        this.pointerAction = -1;
        TouchMenu.gameState = game;
        this.pointerX = -9999;
        this.pointerY = -9999;
    }

    /**
     * Marks the current event as handled. With action -1, hitTest and updateButtons return early,
     * so the same press or release is not acted on again on the next tick.
     */
    private void resetPointer() {
        this.pointerX = -9999;
        this.pointerY = -9999;
        this.pointerAction = -1;
        this.settleTicks = -1;
    }

    /**
     * Runs hitTest on the stored pointer. The index it returns is not used here; the selection and
     * key side effects are what callers rely on.
     */
    private int resolveSlot() {
        return this.hitTest(this.pointerX, this.pointerY, this.pointerAction);
    }

    /**
     * Places buttons 2 and 8 as 80x80 squares centred on the screen, one 80 px above the first
     * list row and one 30 px below the last visible row. Example: width 800, layout[3] 100, row
     * height 60, 5 visible rows gives x 360, top y 20, bottom y 430.
     */
    private void layoutUpDownButtons() {
        short[] layout = GameState.layouts[4][0];
        short rowHeight = layout[9];
        int x = (Screen.width >> 1) - 40;
        int topY = layout[3] - 80;
        int bottomY = layout[3] + rowHeight * GameState.visibleRows + 30;
        this.setButtonRect(2, x, topY, 80, 80, 1);
        this.setButtonRect(8, x, bottomY, 80, 80, 1);
    }

    private void updateTouchPoints() {
        int x = this.pointerX;
        int y = this.pointerY;
        int action = this.pointerAction;
        // With no touch areas nothing is tracked, and pressX and pressY keep their old values.
        if (this.touchTotal == 0) {
            return;
        }
        this.pressX = x;
        this.pressY = y;
        // These are per-tick results, cleared before each match so a stale hit is not seen as new.
        this.pendingIndex = -1;
        this.releasedId = -1;
        switch (action) {
            case -1: {
                // Runs only on the first idle tick after an event and clears the touched flag of
                // every area.
                if (this.lastTouchAction != -1) {
                    this.lastTouchAction = -1;
                    int offset = 0;
                    for (int i = 0; i < this.touchTotal; ++i) {
                        this.touchPoints[offset + 5] &= ~4;
                        offset += 6;
                    }
                }
                break;
            }
            case 0: 
            case 2: {
                this.lastTouchAction = action;
                boolean hit = false;
                int offset = 0;
                // Only areas flagged both used and enabled take part. The first one containing the
                // point wins, and later matches lose their touched flag. The records are kept
                // sorted by id, so the lowest id wins.
                for (int i = 0; i < this.touchTotal; ++i) {
                    if ((this.touchPoints[offset + 5] & 1) != 0 && (this.touchPoints[offset + 5] & 2) != 0) {
                        int areaX = this.touchPoints[offset + 1];
                        int areaY = this.touchPoints[offset + 2];
                        int areaW = this.touchPoints[offset + 3];
                        int areaH = this.touchPoints[offset + 4];
                        if (!hit && TouchMenu.inRect(x, y, areaX, areaY, areaW, areaH)) {
                            // A drag starts on its first hit: the start point is saved, so the
                            // delta is 0 on that tick. Example: start at (300,200) and a later
                            // drag to (340,190) gives delta (40,-10).
                            if (this.deltaX == -9999 || this.deltaY == -9999) {
                                this.firstX = this.pressX;
                                this.firstY = this.pressY;
                            }
                            this.deltaX = this.pressX - this.firstX;
                            this.deltaY = this.pressY - this.firstY;
                            this.touchPoints[offset + 5] |= 4;
                            this.pendingIndex = i;
                            hit = true;
                        } else {
                            this.touchPoints[offset + 5] &= ~4;
                        }
                    }
                    offset += 6;
                }
                break;
            }
            case 1: {
                this.lastTouchAction = action;
                // A release ends the drag, so the next press starts a new delta.
                this.deltaX = -9999;
                this.deltaY = -9999;
                int offset = 0;
                for (int i = 0; i < this.touchTotal; ++i) {
                    if (this.releasedId < 0 && (this.touchPoints[offset + 5] & 1) != 0 && (this.touchPoints[offset + 5] & 2) != 0 && TouchMenu.inRect(x, y, this.touchPoints[offset + 1], this.touchPoints[offset + 2], this.touchPoints[offset + 3], this.touchPoints[offset + 4])) {
                        // releasedId holds the area id, not its position in the array.
                        this.releasedId = this.touchPoints[offset];
                    }
                    this.touchPoints[offset + 5] &= ~4;
                    offset += 6;
                }
                // A release that landed on an area is consumed here, so updateButtons and hitTest
                // later in the tick see no event.
                if (this.releasedId >= 0) {
                    this.resetPointer();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Lays out the corner buttons for the current GameState.state. The top one is always button
     * 12, which covers the full screen in states 4 and 29. The bottom one is button 10 or 13. A
     * hidden top row turns button 12 off; a hidden bottom row turns off only 13, never 10. In
     * state 18 both rows are left as update placed them.
     */
    private void layoutCornerButtons() {
        if (this.topVisible) {
            switch (GameState.state) {
                case 4: 
                case 29: {
                    this.setButtonRect(12, 0, 0, Screen.width, Screen.height, 1);
                    break;
                }
                case 6: {
                    if (GameState.dialogOpen) {
                        this.layoutSpriteButton(12, 11, 2);
                        break;
                    }
                    this.layoutSpriteButton(12, 10, 1);
                    break;
                }
                case 13: {
                    if (GameState.dialogOpen) {
                        this.layoutSpriteButton(12, 11, 2);
                    }
                    break;
                }
                case 17: {
                    this.setButtonRect(12, GameState.hudX(10), GameState.hudY(10), GameState.hudWidth(10), GameState.hudHeight(10), 1);
                    break;
                }
                case 18: {
                    break;
                }
                default: {
                    this.layoutSpriteButton(12, 9, 2);
                }
            }
        } else {
            this.clearButton(12);
        }
        if (this.bottomVisible) {
            switch (GameState.state) {
                case 6: {
                    if (GameState.dialogOpen) {
                        this.layoutSpriteButton(10, 11, 0);
                    }
                    break;
                }
                case 13: {
                    if (GameState.dialogOpen) {
                        // With a dialog open in state 13, the bottom button appears only for
                        // dialog ids 114 and 41.
                        if (GameState.dialogId != 114 && GameState.dialogId != 41) break;
                        this.layoutSpriteButton(10, 11, 0);
                        break;
                    }
                    this.layoutSpriteButton(10, 9, 1);
                    break;
                }
                case 17: 
                case 18: {
                    break;
                }
                default: {
                    this.layoutSpriteButton(13, 9, 1);
                }
            }
        } else {
            this.clearButton(13);
        }
    }

    /**
     * Finds the first button carrying this key and flags it for release on the next update. Keys
     * are matched, not buttons, so a slot's key 53 is released through button 5's entry. A key
     * that no button carries queues nothing.
     */
    private void queueRelease(int key) {
        for (int i = 0; i < 15; ++i) {
            if (this.buttons[i][4] != key) continue;
            this.hasRelease = true;
            this.releaseFlags[i] = true;
            return;
        }
    }

    private void clearButton(int button) {
        this.buttons[button][5] = 0;
    }

    /**
     * One tick of focus: updateButtons counts focusTicks down at the start of its next call and
     * then clears focusButton.
     */
    private void setFocus(int button) {
        this.focusButton = button;
        this.focusTicks = 1;
    }

    /**
     * Maps padKey to a direction number 1 to 8, skipping key 53; any other value, including -1
     * when no direction is held, gives 0. Example: padKey 54 gives 5.
     */
    public static int getPadDirection() {
        int direction;
        switch (padKey) {
            case 49: {
                direction = 1;
                break;
            }
            case 50: {
                direction = 2;
                break;
            }
            case 51: {
                direction = 3;
                break;
            }
            case 52: {
                direction = 4;
                break;
            }
            case 54: {
                direction = 5;
                break;
            }
            case 55: {
                direction = 6;
                break;
            }
            case 56: {
                direction = 7;
                break;
            }
            case 57: {
                direction = 8;
                break;
            }
            default: {
                direction = 0;
            }
        }
        return direction;
    }

    /**
     * Key -9998 is not sent as is: it becomes 49 when the current options have alternate fire on,
     * 51 otherwise. sendKeyRelease applies the same mapping, so a press and its release always use
     * the same key.
     */
    private static void sendKey(int key) {
        if (key != -9998) {
            gameState.keyPressed(key);
        } else if (GameOptions.current.isAlternateFire()) {
            gameState.keyPressed(49);
        } else {
            gameState.keyPressed(51);
        }
    }

    /**
     * Finds the first slot containing (x, y) using half-open bounds. If that row's item has the
     * high bit set the result is -1, even when a later slot also contains the point. The result
     * then drives the selection and, on release, the row's key.
     */
    private int hitTest(int x, int y, int action) {
        if (action == -1) {
            return -1;
        }
        int index = 0;
        int offset = 0;
        while (true) {
            // Each slot takes 5 ints, so offset steps by 5 while index steps by 1.
            if (index < this.slotCount) {
                int slotX = this.slots[offset];
                int slotY = this.slots[offset + 1];
                int slotW = this.slots[offset + 2];
                int slotH = this.slots[offset + 3];
                offset += 5;
                if (x < slotX || y < slotY || x >= slotX + slotW || y >= slotY + slotH) {
                    ++index;
                    continue;
                }
                // Items with the high bit set are disabled
                if ((GameState.menuItems[GameState.firstVisible + index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                    break;
                }
            }
            index = -1;
            break;
        }
        if (index >= 0) {
            // Press or drag: remember the slot and select its item. In a dialog, row 0 sets choice
            // 1 and any other row sets 0.
            switch (action) {
                case 0: 
                case 2: {
                    this.hitIndex = index;
                    if (GameState.dialogOpen) {
                        GameState.dialogChoice = index == 0 ? 1 : 0;
                    } else {
                        switch (GameState.state) {
                            case 8: {
                                // State 8 wraps the row index around the item list. Example:
                                // firstVisible 6, index 3 and itemCount 8 give item 1. A disabled
                                // item clears both the selection and hitIndex.
                                int item = (GameState.firstVisible + index) % GameState.itemCount;
                                if ((GameState.menuItems[item] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                                    GameState.selectedItem = -1;
                                    this.hitIndex = -1;
                                    break;
                                }
                                GameState.selectedItem = GameState.firstVisible + index;
                                break;
                            }
                            default: {
                                GameState.selectedItem = GameState.firstVisible + index;
                            }
                        }
                    }
                    GameState.selectionTouched = true;
                    return index;
                }
                // Release: the key fires only when the press was on this same slot and the release
                // point lies strictly inside it. A release on another row drops the event through
                // resetPointer.
                case 1: {
                    if (this.hitIndex == index) {
                        int slotX = this.slots[index * 5];
                        int slotY = this.slots[index * 5 + 1];
                        int slotW = this.slots[index * 5 + 2];
                        int slotH = this.slots[index * 5 + 3];
                        if (this.pointerX > slotX && this.pointerY > slotY && this.pointerX < slotX + slotW && this.pointerY < slotY + slotH) {
                            if (GameState.dialogOpen) {
                                GameState.dialogChoice = index == 0 ? 1 : 0;
                            }
                            // Press and release are split across ticks: keyPressed goes out now
                            // and keyReleased on the next update through queueRelease.
                            TouchMenu.sendKey(this.slots[index * 5 + 4]);
                            this.queueRelease(this.slots[index * 5 + 4]);
                        }
                    } else {
                        this.resetPointer();
                    }
                    GameState.selectionTouched = true;
                    return index;
                }
                default: {
                    return index;
                }
            }
        }
        // The pointer moved off every row after a hit: hitIndex becomes -1, so a later release
        // there fires nothing. Outside a dialog, the listed states also clear the selection.
        if (this.hitIndex >= 0) {
            this.hitIndex = index;
            if (!GameState.dialogOpen) {
                if (GameState.state != 6 && GameState.state != 10 && GameState.state != 13 && GameState.state != 14 && GameState.state != 15 && GameState.state != 27 && GameState.state != 16 && GameState.state != 7 && GameState.state != 8) {
                    return index;
                }
                GameState.selectedItem = -1;
                return index;
            }
        }
        return index;
    }

    /**
     * The argument is used only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static TouchMenu getInstance(GameState game) {
        if (instance == null) {
            instance = new TouchMenu(game);
        }
        return instance;
    }

    /**
     * Changes only the rectangle. State and group keep their old values, so a button turned off
     * (state 0, see clearButton) stays off.
     */
    private void setButtonRect(int button, int x, int y, int width, int height) {
        this.buttons[button][0] = x;
        this.buttons[button][1] = y;
        this.buttons[button][2] = width;
        this.buttons[button][3] = height;
    }

    /**
     * Unlike the five-argument form, this one turns the button on (state 1, idle) and sets its
     * group, so it is the form used to lay buttons out after a scene change.
     */
    private void setButtonRect(int button, int x, int y, int width, int height, int group) {
        this.buttons[button][0] = x;
        this.buttons[button][1] = y;
        this.buttons[button][2] = width;
        this.buttons[button][3] = height;
        this.buttons[button][5] = 1;
        this.buttons[button][6] = group;
    }

    /**
     * Only stores the flags; the next layoutCornerButtons call shows or hides the buttons from
     * them.
     */
    private void setVisibleRows(boolean top, boolean bottom) {
        this.topVisible = top;
        this.bottomVisible = bottom;
    }

    private static void sendKeyRelease(int key) {
        if (key != -9998) {
            gameState.keyReleased(key);
        } else if (GameOptions.current.isAlternateFire()) {
            gameState.keyReleased(49);
        } else {
            gameState.keyReleased(51);
        }
    }

    /**
     * Walks the enabled buttons from index 14 down to 0, so a higher index wins where rectangles
     * overlap. The first button containing the point takes the event and sets consumed, and later
     * buttons are handled as if not touched. Bounds here include the right and bottom edges,
     * unlike inRect.
     */
    private void updateButtons() {
        int x = this.pointerX;
        int y = this.pointerY;
        int action = this.pointerAction;
        // The focus countdown runs before the no-event check, so a tap's one-tick focus expires
        // even on idle ticks.
        if (this.focusTicks > 0) {
            --this.focusTicks;
            if (this.focusTicks == 0) {
                this.focusButton = -1;
            }
        }
        if (action == -1) {
            return;
        }
        boolean consumed = false;
        for (int i = this.buttons.length - 1; i >= 0; --i) {
            int group = this.buttons[i][6];
            if (this.buttons[i][5] <= 0) continue;
            boolean inside = x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3];
            switch (group) {
                // Group 0 behaves like a held key. Entering with a press or drag sends keyPressed
                // once, on the change to state 2. Releasing inside sends keyReleased. Moving off
                // while held sends keyReleased and returns the button to idle.
                case 0: {
                    if (GameState.state != 19) {
                        if (!consumed && inside) {
                            if (action == 1) {
                                TouchMenu.sendKeyRelease(this.buttons[i][4]);
                                this.buttons[i][5] = 1;
                                this.resetPointer();
                                action = -1;
                                consumed = true;
                                continue;
                            }
                            if (action != 2 && action != 0) break;
                            if (this.buttons[i][5] != 2) {
                                TouchMenu.sendKey(this.buttons[i][4]);
                            }
                            this.setFocus(i);
                            this.buttons[i][5] = 2;
                            consumed = true;
                            continue;
                        }
                        if (this.buttons[i][5] == 2) {
                            TouchMenu.sendKeyRelease(this.buttons[i][4]);
                        }
                        this.buttons[i][5] = 1;
                        continue;
                    }
                    // In state 19 this button scrolls the view
                    if (!consumed && inside) {
                        if (action == 1) {
                            this.scrollDelta = 0;
                            this.dragAnchorY = -1;
                            this.resetPointer();
                            action = -1;
                            consumed = true;
                            continue;
                        }
                        if (action == 2) {
                            this.dragAnchorY = this.pointerY;
                            consumed = true;
                            continue;
                        }
                        if (action == 0) {
                            if (this.dragAnchorY != -1) {
                                this.scrollDelta = this.pointerY - this.dragAnchorY;
                            }
                            GameState.scrollY += this.scrollDelta;
                        }
                        break;
                    }
                    continue;
                }
                // Group 1 fires on release. A press or drag only shows it held. A release inside
                // sends keyPressed now, queues keyReleased and focuses the button for a tick. With
                // a hold delay in column 7, the press waits for update()'s hold timer instead.
                case 1: {
                    if (!consumed && inside) {
                        if (action == 1) {
                            if (this.buttons[i][7] > 0) {
                                this.holdActive = true;
                                this.holdAction = 1;
                                this.holdTicks = this.buttons[i][7];
                                this.holdButton = i;
                                this.holdValue = 1;
                                this.holdFlags = 7;
                                consumed = true;
                                continue;
                            }
                            TouchMenu.sendKey(this.buttons[i][4]);
                            this.resetPointer();
                            this.buttons[i][5] = 1;
                            this.queueRelease(this.buttons[i][4]);
                            this.setFocus(i);
                            consumed = true;
                            continue;
                        }
                        if (action != 2 && action != 0) break;
                        this.setFocus(i);
                        this.buttons[i][5] = 2;
                        consumed = true;
                        continue;
                    }
                    // Pointer outside or already taken: the button drops back to idle, and no key
                    // is sent.
                    this.buttons[i][5] = 1;
                    continue;
                }
                // Group 2 fires on the press itself. The local action is still 2 after the key is
                // sent, so the lines below still mark the button held and focused.
                case 2: {
                    if (!consumed && inside) {
                        if (action == 2) {
                            if (this.buttons[i][7] > 0) {
                                this.holdActive = true;
                                this.holdAction = 1;
                                this.holdTicks = this.buttons[i][7];
                                this.holdButton = i;
                                this.holdValue = 1;
                                this.holdFlags = 7;
                            } else {
                                TouchMenu.sendKey(this.buttons[i][4]);
                                this.resetPointer();
                                this.queueRelease(this.buttons[i][4]);
                                this.buttons[i][5] = 1;
                            }
                        }
                        if (action != 2 && action != 0) break;
                        this.setFocus(i);
                        this.buttons[i][5] = 2;
                        consumed = true;
                        continue;
                    }
                    this.buttons[i][5] = 1;
                    continue;
                }
                default: {
                    continue;
                }
            }
            consumed = true;
        }
        // Lets update() keep the virtual pad from reacting to a touch that a button took.
        TouchMenu.menuConsumed = consumed;
    }

    private void clearSlots() {
        this.slotCount = 0;
        this.hitIndex = -1;
    }

    /**
     * Called when the active touch area changes or is released. With padMode non-zero it sends
     * the pad direction as a one-shot press. The release is queued through queueRelease for the
     * next update.
     */
    private void releaseActive() {
        if (TouchMenu.padActive) {
            // The assignment inside the condition also updates padKey, which is then cleared
            // on the last line whatever the result.
            if (TouchMenu.padMode != 0 && (padKey = this.getDirectionKey()) >= 0) {
                TouchMenu.sendKey(padKey);
                this.queueRelease(padKey);
            }
            padKey = -1;
        }
    }

    /**
     * Sub-state that update() adds to its change test. In state 17 it is 2 for the result screen,
     * 5 for the panel, 4 for the info view and 3 otherwise. Elsewhere it is 99 with a dialog open
     * and 0 without, so opening or closing a dialog rebuilds the layout.
     */
    private static int getMenuState() {
        int menuState;
        if (GameState.state == 17) {
            menuState = 3;
            if (GameState.resultShown) {
                menuState = 2;
            } else if (GameState.isPanelOpen()) {
                menuState = 5;
            } else if (GameState.isInfoOpen()) {
                menuState = 4;
            }
        } else {
            menuState = GameState.dialogOpen ? 99 : 0;
        }
        return menuState;
    }

    // Places a button over a sprite frame taken from the layout data
    private void layoutSpriteButton(int button, int layout, int element) {
        // Layout element fields: [2] and [3] position, [5] sprite index, [6] frame, [7] animation.
        // Frame 255 means the frame is taken from cell 0 of that animation.
        short spriteId = GameState.layouts[layout][element][5];
        int frame = GameState.layouts[layout][element][6];
        short animation = GameState.layouts[layout][element][7];
        if (frame == 255) {
            frame = GameState.sprites[spriteId].getCellSource(animation, 0);
        }
        short x = GameState.layouts[layout][element][2];
        short y = GameState.layouts[layout][element][3];
        SpriteSheet sheet = GameState.sprites[spriteId];
        int[] rect = new int[4];
        sheet.measureRectAt(rect, frame, x, y, 0);
        // A frame with cells uses the bounds of its first cell shifted to the element position.
        // Otherwise the measured frame is padded by 80 px on every side. Example: left 100, top
        // 50, right 140, bottom 90 gives x 20, y -30, width 200, height 200.
        if (sheet.getFrameCellCount(frame) > 0) {
            int[] moduleRect = new int[4];
            sheet.getFrameBounds(frame, 0, moduleRect, 0);
            rect[0] = moduleRect[0] + x;
            rect[1] = moduleRect[1] + y;
            rect[2] = moduleRect[2];
            rect[3] = moduleRect[3];
        } else {
            int[] frameRect = new int[4];
            sheet.measureRectAt(frameRect, frame, x, y, 0);
            rect[0] = frameRect[0] - 80;
            rect[1] = frameRect[1] - 80;
            rect[2] = frameRect[2] - frameRect[0] + 160;
            rect[3] = frameRect[3] - frameRect[1] + 160;
        }
        // The button is turned on in group 1, so it fires on release.
        this.setButtonRect(button, rect[0], rect[1], rect[2], rect[3], 1);
        this.buttonSheets[button] = sheet;
        this.spriteInfo[button][0] = frame;
        this.spriteInfo[button][1] = x;
        this.spriteInfo[button][2] = y;
        this.spriteInfo[button][3] = 0;
    }

    /**
     * Rebuilds the slot list as count rows 413 px wide, each step px below the previous one.
     * Example: y 100 and step 70 put rows at 100, 170 and 240. Item 5 with its high bit set gets a
     * slot at the fixed position (1, 136).
     */
    private void layoutSlots(int count, int x, int y, int height, int step) {
        this.clearSlots();
        for (int i = 0; i < count; ++i) {
            if ((GameState.menuItems[i] & Integer.MIN_VALUE) != Integer.MIN_VALUE || i != 5) {
                this.addSlot(x, y, 413, height, 53);
            } else {
                this.addSlot(1, 136, 413, height, 53);
            }
            y += step;
        }
        this.hitIndex = -1;
    }

    /**
     * Strict bounds: a point on the edge is outside. Example: x equal to rectX misses.
     */
    private static boolean inRect(int x, int y, int rectX, int rectY, int width, int height) {
        return x > rectX && y > rectY && x < rectX + width && y < rectY + height;
    }

    /**
     * Rows past the twentieth are silently not added. Every slot stores key 53 in its fifth
     * column, and that is the key hitTest sends on release.
     */
    private void addSlot(int x, int y, int width, int height, int key) {
        if (this.slotCount < 20) {
            int offset = this.slotCount * 5;
            this.slots[offset] = x;
            this.slots[offset + 1] = y;
            this.slots[offset + 2] = width;
            this.slots[offset + 3] = height;
            this.slots[offset + 4] = 53;
            ++this.slotCount;
        }
    }

    private static int[] pointOf(int x, int y) {
        return new int[]{x, y};
    }

    public static void clearStatic() {
    }

    // Maps the touch offset from the pad center to a direction key
    public final int getDirectionKey() {
        int quadrantOffset = 0;
        int dy = this.pressY - GameState.hudY(0);
        int dx = this.pressX - GameState.hudX(0);
        int base;
        int rise;
        if (dx < 0 && dy < 0) {
            quadrantOffset = 6;
            base = -dx;
            rise = -dy;
        } else if (dx < 0) {
            quadrantOffset = 3;
            rise = -dx;
            base = dy;
        } else if (dy < 0) {
            quadrantOffset = 9;
            base = -dy;
            rise = dx;
        } else {
            base = dx;
            rise = dy;
        }
        int key;
        if (base < 30 && rise < 30) {
            key = -1;
        } else if (base != 0) {
            // The slope is rise/base in 8-bit fixed point, squared back to the same scale. A value
            // of 54 or less (tangent up to about 0.46) picks entry 0, up to 1200 (tangent about
            // 2.17) picks entry 1, and steeper picks entry 2. Example: dx 100, dy 40 gives slope
            // 102 and square 40, so entry 0. dx 40, dy 100 gives 640 and 1600, so entry 2.
            int slope = (rise << 8) / base;
            int slopeSquared = (int) ((long) slope * slope >> 8);
            if (slopeSquared <= 54) {
                key = TouchMenu.directionTable[quadrantOffset];
            } else if (slopeSquared <= 1200) {
                key = TouchMenu.directionTable[quadrantOffset + 1];
            } else {
                key = TouchMenu.directionTable[quadrantOffset + 2];
            }
        } else {
            // base 0 means the offset lies on the steep axis with rise at least 30, so the steep
            // entry is used.
            key = TouchMenu.directionTable[quadrantOffset + 2];
        }
        return key;
    }

    /**
     * Binary search of the id-sorted touch areas for id 10000, the pad area. It reports true only
     * when that area exists and carries the touched flag from updateTouchPoints. This is why scene
     * 17 sorts the records after adding the pad.
     */
    public final boolean hasActiveTouch() {
        int high = this.touchTotal;
        int low = 0;
        while (true) {
            int middle;
            if (high > low) {
                middle = (high - low >> 1) + low;
                int id = this.touchPoints[middle * 6];
                if (10000 > id) {
                    low = middle;
                    continue;
                }
                if (10000 < id) {
                    high = middle;
                    continue;
                }
            } else {
                middle = -1;
            }
            return middle >= 0 && (this.touchPoints[middle * 6 + 5] & 4) != 0;
        }
    }

    /**
     * A button counts as pressed while held (state 2), or for the one update after a tap, through
     * focusButton and focusTicks.
     */
    public final boolean isButtonPressed(int button) {
        return this.buttons[button][5] == 2 || button == this.focusButton && this.buttons[button][5] == 1 && this.focusTicks > 0;
    }

    /**
     * Pointer action codes: 2 from a press, 0 from a drag, 1 from a release, -1 for none. In state
     * 24 all input goes to TouchOverlay instead. Only a press runs hitTest right away. Drags and
     * releases are handled by update().
     */
    final void onPress(int x, int y) {
        // The state check comes first in each handler, so in state 24 these fields are left
        // unchanged.
        if (GameState.state == 24) {
            TouchOverlay.onPress(x, y);
            return;
        }
        int[] point = TouchMenu.pointOf(x, y);
        this.pointerX = point[0];
        this.pointerY = point[1];
        this.pointerAction = 2;
        // Hit-testing on the press selects the row in the same tick it is touched; update()
        // hit-tests again through resolveSlot.
        this.hitTest(this.pointerX, this.pointerY, this.pointerAction);
    }

    /**
     * Only records the point; update() applies the drag on its next run.
     */
    final void onDrag(int x, int y) {
        if (GameState.state == 24) {
            TouchOverlay.onDrag(x, y);
            return;
        }
        int[] point = TouchMenu.pointOf(x, y);
        this.pointerX = point[0];
        this.pointerY = point[1];
        this.pointerAction = 0;
    }

    /**
     * Only records the point; update() acts on the release and then clears it, through
     * resetPointer or the release queue.
     */
    final void onRelease(int x, int y) {
        if (GameState.state == 24) {
            TouchOverlay.onRelease(x, y);
            return;
        }
        int[] point = TouchMenu.pointOf(x, y);
        this.pointerX = point[0];
        this.pointerY = point[1];
        this.pointerAction = 1;
    }

    /**
     * Runs once per tick in a fixed order: the hold timer, queued releases, scene change
     * detection, the scene's layout and input handling, then the virtual pad. The release queue
     * has to run before new input so that a tap's keyReleased follows its keyPressed by exactly
     * one tick.
     */
    public final void update() {
        if (this.holdActive) {
            // A hold started with delay 3 fires on the fourth update after it began (3, 2, 1, 0,
            // then -1). Returning here freezes all other touch handling until then.
            --this.holdTicks;
            if (this.holdTicks < 0) {
                this.holdActive = false;
                if (this.holdAction == 1) {
                    int button = this.holdButton;
                    TouchMenu.sendKey(this.buttons[button][4]);
                    if ((this.holdFlags & 1) != 0) {
                        this.resetPointer();
                    }
                    if ((this.holdFlags & 2) != 0) {
                        this.buttons[button][5] = this.holdValue;
                    }
                    if ((this.holdFlags & 4) != 0) {
                        this.queueRelease(this.buttons[button][4]);
                    }
                } else if (this.holdAction == 2) {
                    TouchMenu.sendKey(0);
                    this.queueRelease(0);
                }
            }
            return;
        }
        // Sends the releases queued last tick. Clearing pointerAction makes sure the event that
        // caused them is not handled again.
        if (this.hasRelease) {
            this.hasRelease = false;
            for (int i = 0; i < 15; ++i) {
                if (!this.releaseFlags[i]) continue;
                TouchMenu.sendKeyRelease(this.buttons[i][4]);
                this.pointerAction = -1;
                this.releaseFlags[i] = false;
            }
        }
        int scene = GameState.state;
        int menuState = TouchMenu.getMenuState();
        int mode = GameState.screenMode;
        boolean changed;
        // A new game state, menu sub-state or screen mode counts as a scene change and forces a
        // full relayout.
        if (scene == this.lastScene && mode == this.lastMode && menuState == this.lastSubState) {
            changed = false;
        } else {
            this.lastScene = scene;
            this.lastSubState = menuState;
            this.lastMode = mode;
            changed = true;
        }
        this.sceneChanged = changed;
        // On a change everything from the old screen is dropped: the pointer, slots, all touch
        // areas, held key states and the pad. Each button is zeroed except its key code, which
        // leaves it off (state 0).
        if (this.sceneChanged) {
            this.resetPointer();
            this.clearSlots();
            for (int i = 0; i < this.buttons.length; ++i) {
                this.buttonSheets[i] = null;
                for (int j = 0; j < this.buttons[i].length; ++j) {
                    if (j == 4) continue;
                    this.buttons[i][j] = 0;
                }
            }
            this.touchTotal = 0;
            GLLib.clearKeyStates();
            this.setVisibleRows(false, false);
            for (int i = 0; i < this.buttons.length; ++i) {
                this.clearButton(i);
            }
            padActive = false;
        } else if (this.settleTicks >= 0) {
            --this.settleTicks;
        }
        // Each case builds its layout only on a change tick. On later ticks, unless settling, it
        // runs updateButtons and sometimes resolveSlot or updateTouchPoints, then the shared tail
        // that releases the touch area the finger left.
        switch (this.lastScene) {
            case 3: {
                if (this.sceneChanged) {
                    if (GameState.dialogOpen) {
                        this.setVisibleRows(true, true);
                    }
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                // Order matters: updateButtons runs first here, so a release it takes resets the
                // pointer and hitTest then sees no event. Scenes that call resolveSlot first give
                // the rows priority instead.
                this.resolveSlot();
                // When the touched area changes between ticks, the old one is released through
                // releaseActive. A release over an area calls it again, and releasedId is then
                // cleared so it fires once.
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 4: {
                if (this.sceneChanged) {
                    this.setVisibleRows(true, false);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 5: {
                if (this.sceneChanged) {
                    // A full-screen button in group 0 acts as one held key for any touch; it has
                    // the lowest index, so any corner button above it wins where they overlap.
                    this.setButtonRect(5, 0, 0, Screen.width, Screen.height, 0);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 6: {
                if (this.sceneChanged) {
                    // Without a dialog, one slot is added per visible row, up to the smaller of
                    // itemCount and visibleRows, wrapping through the item list. Each item value
                    // picks its own MENU_TABLE element; a value not listed gets no slot.
                    if (!GameState.dialogOpen) {
                        GameState.selectedItem = -1;
                        int i = 0;
                        while (i < (GameState.itemCount < GameState.visibleRows ? GameState.itemCount : GameState.visibleRows)) {
                            switch (GameState.menuItems[(GameState.firstVisible + i) % GameState.itemCount]) {
                                case 77: {
                                    this.addSlot(GameState.layoutX(GameState.MENU_TABLE, 4), GameState.layoutY(GameState.MENU_TABLE, 4), 285, 60, 53);
                                    break;
                                }
                                case 80: {
                                    this.addSlot(GameState.layoutX(GameState.MENU_TABLE, 5), GameState.layoutY(GameState.MENU_TABLE, 5), 285, 60, 53);
                                    break;
                                }
                                case 83: {
                                    this.addSlot(GameState.layoutX(GameState.MENU_TABLE, 2), GameState.layoutY(GameState.MENU_TABLE, 2), 285, 80, 53);
                                    break;
                                }
                                case 84: {
                                    this.addSlot(GameState.layoutX(GameState.MENU_TABLE, 3), GameState.layoutY(GameState.MENU_TABLE, 3), 285, 80, 53);
                                    break;
                                }
                                case 111: 
                                case 232: {
                                    this.addSlot(GameState.layoutX(GameState.MENU_TABLE, 0), GameState.layoutY(GameState.MENU_TABLE, 0), 285, 80, 53);
                                    break;
                                }
                                case 284: {
                                    this.addSlot(GameState.layoutX(GameState.MENU_TABLE, 1), GameState.layoutY(GameState.MENU_TABLE, 1), 285, 80, 53);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            ++i;
                        }
                        this.setVisibleRows(false, true);
                    } else {
                        this.setVisibleRows(true, true);
                    }
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 7: {
                if (this.sceneChanged) {
                    if (!GameState.dialogOpen) {
                        this.layoutCornerButtons();
                        GameState.selectedItem = -1;
                        int i = 0;
                        while (i < (GameState.itemCount < GameState.visibleRows ? GameState.itemCount : GameState.visibleRows)) {
                            int item = GameState.menuItems[(GameState.firstVisible + i) % GameState.itemCount];
                            if (item == 63) {
                                this.addSlot(GameState.layoutX(13, 1), GameState.layoutY(13, 1), 285, 80, 53);
                            } else if (item == 64) {
                                this.addSlot(GameState.layoutX(13, 2), GameState.layoutY(13, 2), 285, 80, 53);
                            } else if (item == 76) {
                                this.addSlot(GameState.layoutX(13, 0), GameState.layoutY(13, 0), 285, 80, 53);
                            }
                            ++i;
                        }
                        this.setVisibleRows(false, true);
                    } else {
                        this.setVisibleRows(true, true);
                    }
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                // Here resolveSlot runs before updateButtons, so the menu rows see a release
                // before any button can take it.
                this.resolveSlot();
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 8: {
                if (this.sceneChanged) {
                    this.setVisibleRows(false, true);
                    this.layoutCornerButtons();
                    GameState.selectedItem = -1;
                    short[] layout;
                    if (GameState.isUnlocked(0)) {
                        layout = GameState.layouts[19][0];
                    } else {
                        layout = GameState.layouts[19][4];
                    }
                    short rowHeight = layout[9];
                    short rowGap = layout[10];
                    short areaWidth = layout[6];
                    short areaHeight = layout[7];
                    // Centres the 413 px rows: half the area width plus its left edge, minus 206.
                    // Example: left 100 and width 600 give x 194. With fewer items than rows, y
                    // moves down by half the unused height. Example: height 400, 3 items, row
                    // pitch 70 gives an offset of 95.
                    int x = (areaWidth >> 1) + layout[2] - 206;
                    int y = layout[3] + (GameState.itemCount < GameState.visibleRows ? (areaHeight - GameState.itemCount * (rowHeight + rowGap)) / 2 : 0);
                    // The row count comes from the stage entries, and the vertical centering from
                    // itemCount.
                    int count = GameState.stageEntries.length < GameState.visibleRows ? GameState.stageEntries.length : GameState.visibleRows;
                    this.clearSlots();
                    for (int i = 0; i < count; ++i) {
                        this.addSlot(x, y, 413, rowHeight, 53);
                        y += rowHeight + rowGap;
                    }
                    this.layoutUpDownButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.resolveSlot();
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 10: {
                if (this.sceneChanged) {
                    GameState.selectedItem = -1;
                    if (GameState.dialogOpen) {
                        // A zero-size group 0 button 5 is laid out whenever a dialog is open at
                        // the change.
                        this.setButtonRect(5, 0, 0, 0, 0, 0);
                        if (GameState.dialogId == 105) {
                            this.setVisibleRows(true, true);
                            this.layoutCornerButtons();
                        }
                    } else {
                        short[] layout = GameState.layouts[4][0];
                        short rowHeight = layout[9];
                        short rowGap = layout[10];
                        short areaWidth = layout[6];
                        short areaHeight = layout[7];
                        int x = (areaWidth >> 1) + layout[2] - 206;
                        int y = layout[3] + (GameState.itemCount < GameState.visibleRows ? (areaHeight - GameState.itemCount * (rowHeight + rowGap)) / 2 : 0);
                        int count = GameState.optionEntries.length < GameState.visibleRows ? GameState.optionEntries.length : GameState.visibleRows;
                        this.layoutSlots(count, x, y, rowHeight, rowHeight + rowGap);
                        this.layoutUpDownButtons();
                        this.setVisibleRows(false, true);
                        this.layoutCornerButtons();
                    }
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                // Dialog 106 is checked on every tick, not only on a change. The rows are hidden
                // and button 5 grows to full screen; the five-argument form keeps the state and
                // group it already has.
                if (GameState.dialogOpen && GameState.dialogId == 106) {
                    this.setVisibleRows(false, false);
                    this.setButtonRect(5, 0, 0, Screen.width, Screen.height);
                    this.layoutCornerButtons();
                }
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 11: {
                if (this.sceneChanged) {
                    // Coming from state 4, the corner buttons stay hidden on this screen.
                    if (GameState.previousState != 4) {
                        this.setVisibleRows(true, true);
                        this.layoutCornerButtons();
                    }
                    short[] layout = GameState.layouts[4][0];
                    short rowHeight = layout[9];
                    short rowGap = layout[10];
                    short areaWidth = layout[6];
                    short areaHeight = layout[7];
                    int x = (areaWidth >> 1) + layout[2] - 206;
                    int y = layout[3] + (GameState.itemCount < GameState.visibleRows ? (areaHeight - GameState.itemCount * (rowHeight + rowGap)) / 2 : 0);
                    int count = GameState.languageEntries.length < GameState.visibleRows ? GameState.languageEntries.length : GameState.visibleRows;
                    this.layoutSlots(count, x, y, rowHeight, rowHeight + rowGap);
                    this.layoutUpDownButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 13: {
                if (this.sceneChanged) {
                    if (GameState.dialogOpen) {
                        this.setVisibleRows(true, true);
                        this.layoutCornerButtons();
                    } else {
                        GameState.selectedItem = -1;
                        short[] layout = GameState.layouts[4][0];
                        short rowHeight = layout[9];
                        short rowGap = layout[10];
                        short areaWidth = layout[6];
                        short areaHeight = layout[7];
                        int x = (areaWidth >> 1) + layout[2] - 206;
                        int y = layout[3] + (GameState.itemCount < GameState.visibleRows ? (areaHeight - GameState.itemCount * (rowHeight + rowGap)) / 2 : 0);
                        int count = GameState.extraEntries.length < GameState.visibleRows ? GameState.extraEntries.length : GameState.visibleRows;
                        this.layoutSlots(count, x, y, rowHeight, rowHeight + rowGap);
                        this.layoutUpDownButtons();
                        this.setVisibleRows(false, true);
                        this.layoutCornerButtons();
                    }
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 14: {
                if (this.sceneChanged) {
                    this.setVisibleRows(false, true);
                    this.layoutCornerButtons();
                    GameState.selectedItem = -1;
                    short[] layout = GameState.layouts[4][0];
                    short rowHeight = layout[9];
                    short rowGap = layout[10];
                    short areaWidth = layout[6];
                    short areaHeight = layout[7];
                    int x = (areaWidth >> 1) + layout[2] - 206;
                    int y = layout[3] + (GameState.itemCount < GameState.visibleRows ? (areaHeight - GameState.itemCount * (rowHeight + rowGap)) / 2 : 0);
                    this.layoutSlots(GameState.itemCount, x, y, rowHeight, rowHeight + rowGap);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 15: {
                if (this.sceneChanged) {
                    if (GameState.dialogOpen) {
                        this.setVisibleRows(true, true);
                    } else {
                        this.setVisibleRows(false, true);
                        this.layoutCornerButtons();
                        GameState.selectedItem = -1;
                        short[] layout = GameState.layouts[4][0];
                        short rowHeight = layout[9];
                        short rowGap = layout[10];
                        short areaWidth = layout[6];
                        short areaHeight = layout[7];
                        int x = (areaWidth >> 1) + layout[2] - 206;
                        int y = layout[3] + (GameState.itemCount < GameState.visibleRows ? (areaHeight - GameState.itemCount * (rowHeight + rowGap)) / 2 : 0);
                        this.layoutSlots(GameState.itemCount, x, y, rowHeight, rowHeight + rowGap);
                    }
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 17: {
                if (this.sceneChanged) {
                    this.deltaX = -9999;
                    this.deltaY = -9999;
                    // Layout depends on the state 17 sub-state; see getMenuState.
                    switch (TouchMenu.getMenuState()) {
                        case 2: {
                            int button = 5;
                            int x;
                            int y;
                            int width;
                            int height;
                            // The result type picks the element and the button (4, 5 or 6). When
                            // focusResultButton is off, the rectangle goes to button 5 whatever
                            // the type. The flag is cleared after one use. An unknown type gives
                            // an empty rectangle.
                            switch (GameState.resultType) {
                                case 0: {
                                    x = GameState.layoutX(24, 1);
                                    y = GameState.layoutY(24, 1);
                                    width = GameState.layoutWidth(24, 1);
                                    height = GameState.layoutHeight(24, 1);
                                    button = 4;
                                    break;
                                }
                                case 1: {
                                    x = GameState.layoutX(24, 3);
                                    y = GameState.layoutY(24, 3);
                                    width = GameState.layoutWidth(24, 3);
                                    height = GameState.layoutHeight(24, 3);
                                    button = 5;
                                    break;
                                }
                                case 2: {
                                    x = GameState.layoutX(24, 5);
                                    y = GameState.layoutY(24, 5);
                                    width = GameState.layoutWidth(24, 5);
                                    height = GameState.layoutHeight(24, 5);
                                    button = 6;
                                    break;
                                }
                                default: {
                                    height = 0;
                                    y = 0;
                                    x = 0;
                                    width = 0;
                                }
                            }
                            if (GameOptions.focusResultButton) {
                                this.setButtonRect(button, x, y, width, height, 0);
                            } else {
                                this.setButtonRect(5, x, y, width, height, 0);
                            }
                            GameOptions.focusResultButton = false;
                            break;
                        }
                        case 3: {
                            // Pad setup: pad state is cleared, then the pad area (id 10000) is
                            // found, or put in an unused record, or appended while fewer than 20
                            // exist. No area is added when all 20 are used.
                            TouchMenu.padActive = false;
                            padKey = -1;
                            lastPadKey = -1;
                            TouchMenu.padMode = 0;
                            // 180 + 15 = 195 is half of 390, so the area is centred on HUD element
                            // 0, the origin getDirectionKey uses.
                            int padX = GameState.hudX(0) - 180 - 15;
                            int padY = GameState.hudY(0) - 180 - 15;
                            int found = -1;
                            int offset = 0;
                            for (int i = 0; i < this.touchTotal; ++i) {
                                if (this.touchPoints[offset] == 10000) {
                                    found = i;
                                    break;
                                }
                                offset += 6;
                            }
                            int slot = found;
                            if (found == -1) {
                                // Reuse the first unused touch area
                                for (int i = 0; i < this.touchTotal; ++i) {
                                    if ((this.touchPoints[i * 6 + 5] & 1) == 0) {
                                        slot = i;
                                        break;
                                    }
                                }
                            }
                            if (slot == -1 && this.touchTotal < 20) {
                                slot = this.touchTotal;
                                ++this.touchTotal;
                            }
                            if (slot >= 0) {
                                int base = slot * 6;
                                this.touchPoints[base] = 10000;
                                this.touchPoints[base + 1] = padX;
                                this.touchPoints[base + 2] = padY;
                                this.touchPoints[base + 3] = 390;
                                this.touchPoints[base + 4] = 390;
                                // Flags 3 mark the area used and enabled but not touched.
                                this.touchPoints[base + 5] = 3;
                            }
                            // Keep the touch areas sorted by id
                            int[] entry = new int[6];
                            int outer = 0;
                            int outerOffset = 0;
                            while (outer < this.touchTotal - 1) {
                                int innerOffset = outerOffset + 6;
                                for (int inner = outer + 1; inner < this.touchTotal; ++inner) {
                                    if (this.touchPoints[outerOffset] > this.touchPoints[innerOffset]) {
                                        System.arraycopy(this.touchPoints, outerOffset, entry, 0, 6);
                                        System.arraycopy(this.touchPoints, innerOffset, this.touchPoints, outerOffset, 6);
                                        System.arraycopy(entry, 0, this.touchPoints, innerOffset, 6);
                                    }
                                    innerOffset += 6;
                                }
                                ++outer;
                                outerOffset += 6;
                            }
                            TouchMenu.padActive = true;
                            // In-game buttons: 5 and 11 in group 0 act as held keys, and 0 in
                            // group 1 fires on release. Buttons 10 and 13 start with empty
                            // rectangles and are sized each tick below.
                            this.setButtonRect(5, GameState.hudX(2), GameState.hudY(2), GameState.hudWidth(2), GameState.hudHeight(2), 0);
                            this.setButtonRect(11, GameState.hudX(4), GameState.hudY(4), GameState.hudWidth(4), GameState.hudHeight(4), 0);
                            this.setButtonRect(10, 0, 0, 0, 0, 0);
                            this.setButtonRect(0, GameState.hudX(6), GameState.hudY(6), GameState.hudWidth(6), GameState.hudHeight(6), 1);
                            this.setButtonRect(13, 0, 0, 0, 0, 1);
                            break;
                        }
                        case 4: {
                            TouchMenu.padActive = false;
                            this.setButtonRect(5, GameState.hudX(2), GameState.hudY(2), GameState.hudWidth(2), GameState.hudHeight(2), 0);
                            this.setButtonRect(2, GameState.layoutX(25, 0), GameState.layoutY(25, 0), GameState.layoutWidth(25, 0), GameState.layoutHeight(25, 0), 0);
                            this.setButtonRect(8, GameState.layoutX(25, 1), GameState.layoutY(25, 1), GameState.layoutWidth(25, 1), GameState.layoutHeight(25, 1), 0);
                            this.setButtonRect(10, 0, 0, 0, 0, 1);
                            break;
                        }
                        case 5: {
                            TouchMenu.padActive = false;
                            this.setButtonRect(5, 0, 0, 0, 0, 0);
                            this.setButtonRect(4, GameState.layoutX(25, 2), GameState.layoutY(25, 2), GameState.layoutWidth(25, 2), GameState.layoutHeight(25, 2), 0);
                            this.setButtonRect(6, GameState.layoutX(25, 3), GameState.layoutY(25, 3), GameState.layoutWidth(25, 3), GameState.layoutHeight(25, 3), 0);
                            this.setButtonRect(10, 0, 0, 0, 0, 1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.setVisibleRows(true, true);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                // Per-tick visibility in state 17 uses the five-argument setButtonRect, so a
                // button is hidden by an empty rectangle while its state and group stay as laid
                // out.
                if (GameState.isPanelOpen()) {
                    if (GameOptions.current.panelOpen) {
                        if (!GameState.resultShown) {
                            this.setButtonRect(5, GameState.hudX(2), GameState.hudY(2), GameState.hudWidth(2), GameState.hudHeight(2));
                        }
                    } else if (!GameState.resultShown) {
                        this.setButtonRect(5, 0, 0, 0, 0);
                    }
                } else {
                    // The button 11 rectangle is emptied when building is not possible and
                    // controls are off, in option state 28, in level mode 12, while input is
                    // locked or during a cutscene.
                    if (!GameState.canBuild() && !GameOptions.controlsEnabled || GameOptions.current.state == 28 || GameState.level.mode == 12 || GameState.inputLocked || GameState.cutsceneActive) {
                        this.setButtonRect(11, 0, 0, 0, 0);
                    } else {
                        this.setButtonRect(11, GameState.hudX(4), GameState.hudY(4), GameState.hudWidth(4), GameState.hudHeight(4));
                    }
                    if (!GameOptions.specialUnlocked && !GameState.specialAvailable || GameState.pendingAction != -1) {
                        this.setButtonRect(0, 0, 0, 0, 0);
                    } else {
                        this.setButtonRect(0, GameState.hudX(6), GameState.hudY(6), GameState.hudWidth(6), GameState.hudHeight(6));
                    }
                    // The hint flag is used up here, so button 10 keeps its rectangle only until
                    // the next tick unless the flag is set again. The skip check below can replace
                    // the rectangle.
                    if (GameOptions.showHintButton) {
                        this.setButtonRect(10, GameState.hudX(8), GameState.hudY(8), GameState.hudWidth(8), GameState.hudHeight(8));
                        GameOptions.showHintButton = false;
                    } else {
                        this.setButtonRect(10, 0, 0, 0, 0);
                    }
                }
                if (GameState.skipAvailable) {
                    this.setButtonRect(10, GameState.hudX(12), GameState.hudY(12), GameState.hudWidth(12), GameState.hudHeight(12));
                } else {
                    this.setButtonRect(13, 0, 0, 0, 0);
                }
                this.updateButtons();
                // Once the result is shown, touch areas and the pad no longer track the finger.
                if (!GameState.resultShown) {
                    this.updateTouchPoints();
                }
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 18: {
                if (this.sceneChanged) {
                    this.setVisibleRows(true, true);
                    this.layoutCornerButtons();
                    // Layout for state 18 is left alone by layoutCornerButtons, so these
                    // rectangles survive its calls: button 5 covers the screen in group 1, with 12
                    // and 10 on top at HUD elements 10 and 12.
                    this.setButtonRect(5, 0, 0, Screen.width, Screen.height, 1);
                    this.setButtonRect(12, GameState.hudX(10), GameState.hudY(10), GameState.hudWidth(10), GameState.hudHeight(10), 1);
                    this.setButtonRect(10, GameState.hudX(12), GameState.hudY(12), GameState.hudWidth(12), GameState.hudHeight(12), 1);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.updateTouchPoints();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 19: {
                if (this.sceneChanged) {
                    // A full-screen group 0 button 5 in state 19 drives the drag scrolling in
                    // updateButtons. The corner row shown depends on whether the screen was
                    // entered from state 4.
                    this.setButtonRect(5, 0, 0, Screen.width, Screen.height, 0);
                    if (GameState.previousState == 4) {
                        this.setVisibleRows(true, false);
                    } else {
                        this.setVisibleRows(false, true);
                    }
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.resolveSlot();
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 20: {
                if (this.sceneChanged) {
                    this.setVisibleRows(true, true);
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 21: {
                if (this.sceneChanged) {
                    this.setButtonRect(5, 0, 0, Screen.width, Screen.height, 0);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 25: {
                if (this.sceneChanged) {
                    this.setVisibleRows(true, false);
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 26: {
                if (this.sceneChanged) {
                    // Button 5 covers the screen minus a 110 px strip on each side, where buttons
                    // 4 and 6 sit at the bottom in group 1.
                    this.setButtonRect(5, 110, 0, Screen.width - 110 - 110, Screen.height, 0);
                    this.setButtonRect(4, 0, Screen.bottomY - 40, 110, 116, 1);
                    this.setButtonRect(6, Screen.width - 100, Screen.bottomY - 40, 110, 116, 1);
                    this.setVisibleRows(false, true);
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.resolveSlot();
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 27: {
                if (this.sceneChanged) {
                    if (GameState.dialogOpen) {
                        this.setVisibleRows(true, false);
                    } else {
                        GameState.selectedItem = -1;
                        short[] layout = GameState.layouts[14][3];
                        short rowHeight = layout[9];
                        short rowGap = layout[10];
                        int x = (layout[6] >> 1) + layout[2] - 206;
                        short y = layout[3];
                        this.layoutSlots(GameState.itemCount, x, y, rowHeight, rowHeight + rowGap);
                        this.setVisibleRows(false, true);
                        this.layoutCornerButtons();
                    }
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 28: {
                if (this.sceneChanged) {
                    if (GameState.dialogOpen) {
                        this.setVisibleRows(false, true);
                        this.layoutCornerButtons();
                    } else {
                        this.setVisibleRows(true, true);
                        this.layoutCornerButtons();
                    }
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                this.resolveSlot();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 29: {
                if (this.sceneChanged) {
                    this.setButtonRect(5, 0, 0, Screen.width, Screen.height, 0);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 30: {
                if (this.sceneChanged) {
                    this.setButtonRect(4, 0, Screen.bottomY - 40, 110, 116, 1);
                    this.setButtonRect(6, Screen.width - 100, Screen.bottomY - 40, 110, 116, 1);
                    this.setButtonRect(2, Screen.rightX - 40, 108, 40, 40, 1);
                    this.setButtonRect(8, Screen.rightX - 40, Screen.height - 100, 40, 40, 1);
                    this.setVisibleRows(false, true);
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                // The scroll arrows show only while there is room to move. Button 2 shows when
                // scrollPosition is below 0. Button 8 shows while scrollPosition/60, truncated
                // toward zero, is under 4 in size. Example: -180 gives 3 and shows it; -240 gives
                // 4 and hides it.
                if (GameState.scrollPosition < 0) {
                    this.setButtonRect(2, Screen.rightX - 40, 108, 40, 40, 1);
                } else {
                    this.setButtonRect(2, 0, 0, 0, 0);
                }
                if (Math.abs(GameState.scrollPosition / 60) < 4) {
                    this.setButtonRect(8, Screen.rightX - 40, Screen.height - 100, 40, 40, 1);
                } else {
                    this.setButtonRect(8, 0, 0, 0, 0);
                }
                this.resolveSlot();
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 31: {
                if (this.sceneChanged) {
                    this.setVisibleRows(true, false);
                    this.setButtonRect(5, 0, 0, Screen.width, Screen.height, 1);
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            case 32: {
                if (this.sceneChanged) {
                    this.setVisibleRows(false, true);
                    this.layoutCornerButtons();
                    this.layoutCornerButtons();
                }
                if (this.settleTicks >= 0) break;
                this.updateButtons();
                if (this.activeIndex != this.pendingIndex) {
                    if (this.activeIndex >= 0) {
                        this.releaseActive();
                    }
                    this.activeIndex = this.pendingIndex;
                }
                if (this.releasedId >= 0) {
                    this.releaseActive();
                    this.releasedId = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Virtual pad: turn the touch position into direction key presses
        if (TouchMenu.padActive && !TouchMenu.menuConsumed && TouchMenu.padMode == 0) {
            if (this.hasActiveTouch()) {
                padKey = this.getDirectionKey();
                if (lastPadKey != padKey) {
                    if (lastPadKey >= 0) {
                        TouchMenu.sendKeyRelease(lastPadKey);
                        lastPadKey = -1;
                    }
                    if (padKey >= 0) {
                        lastPadKey = padKey;
                        TouchMenu.sendKey(padKey);
                    }
                }
            } else {
                // With no touch on the pad, any held direction key is released and both fields are
                // cleared.
                if (padKey >= 0) {
                    TouchMenu.sendKeyRelease(padKey);
                }
                if (lastPadKey >= 0) {
                    TouchMenu.sendKeyRelease(lastPadKey);
                }
                padKey = -1;
                lastPadKey = -1;
            }
        }
        // Cleared every tick, so a button's use of a touch blocks the pad for that tick only.
        TouchMenu.menuConsumed = false;
    }

    static {
        // Four groups of three keys, one group per quadrant, indexed by getDirectionKey's quadrantOffset
        // value (0, 3, 6 or 9) plus 0 to 2 for shallow, diagonal or steep.
        directionTable = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
        // The pad starts inactive with no key held; padMode -1 stays until scene 17 sets up the
        // pad.
        padActive = false;
        padKey = -1;
        lastPadKey = -1;
        padMode = -1;
    }
}
