/*
 * Runs a scripted event sequence read from a resource script. step() does the setup one stage per
 * call: it sizes the scene, loads the script and reads its 28-entry header, builds the root node,
 * and creates the three views and the bit buffer, then sets active. enterNode and updateFrame feed
 * node ids to applyNode, which builds an EventCommand at that script offset and acts on its kind.
 * applyNode then either queues the next node through advancePending or waits for screen work or a
 * key. render and updateHints pick the view and the button hint from currentEvent.kind, and
 * releaseAll tears the shared static state down in a fixed order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏控制类 - 管理游戏状态和流程
public final class GameController {
    /**
     * Set by the constructor and cleared only by releaseAll stage 7; several instance methods
     * reach their own fields through it rather than through this.
     */
    public static GameController instance;
    /**
     * Setup stage counter for step(); stages 0 to 10 each do one job, and from 11 on step only
     * takes the default branch.
     */
    private byte stage;
    /**
     * Set by applyNode when a command does not wait; updateFrame consumes it on the next frame the
     * screen is not busy and applies the following node.
     */
    private boolean advancePending;
    /**
     * Asks render's default branch to redraw the frame or the active view; render clears it after
     * that redraw.
     */
    public boolean dirty;
    /**
     * With no animation running (Painter.animId == -1), true makes render fill the scene rectangle
     * with fillColor instead of painting the scene.
     */
    private boolean fadedOut = true;
    /**
     * Black (0) after move types 1 and 2, white (0xFFFFFF) after types 3 and 4.
     */
    private int fillColor;
    /**
     * Bit array for switch space 0, allocated with 128 bits at stage 7.
     */
    private byte[] buffer;
    /**
     * False until stage 10; updateFrame and render return at once while it is false.
     */
    private boolean active;
    public boolean actionDone = false;
    /**
     * While true, updateFrame applies the next node only on a frame when the screen reports no
     * pending updates.
     */
    private boolean waitingInput = false;
    /**
     * Set when a dialog opens; it blocks key advance until a frame with no pending screen updates
     * clears it.
     */
    private boolean completed = false;
    /**
     * Node at script offset 0; its shortParams map the node numbers passed to enterNode onto
     * script offsets.
     */
    private EventCommand nodeTable;
    public EventCommand currentEvent;
    /**
     * Holds a choice parent at index 0 followed by its children; buildChoices(null) reuses the
     * list as it stands.
     */
    private Vector pendingNodes;
    /**
     * The 28 shorts at the head of the script; buildNode counts how many of them a node offset
     * reaches.
     */
    private short[] thresholds;
    public static GameVars menuView;
    public static GameVars listView;
    public static GameVars popupView;
    private static GameVars activeView;
    private Slot script;
    /**
     * Stream position just past the 28-entry header; every node offset is added to it.
     */
    private int scriptBase;
    private short scriptId;
    public static MapScene screen;
    /**
     * statA and statB collect bonuses from commands and choices; hardMode is set whenever statB
     * exceeds statA.
     */
    public int statA;
    public int statB;
    /**
     * True while the stat popup is counting down in updateFrame.
     */
    public static boolean inTransition = false;
    /**
     * Set by enterNode; once set, step's default branch drives updateFrame(0) whenever no
     * animation runs and fadedOut is true.
     */
    private boolean eventPending;

    /**
     * Looks up the offset for node number node in the root node's shortParams and applies it.
     * Example: shortParams[2] == 40 applies the node at script offset 40.
     */
    public final void enterNode(byte node) {
        applyNode(nodeTable.shortParams[node]);
        eventPending = true;
    }

    /**
     * Registers this object as the shared instance; nothing runs until step() has passed stage 10.
     */
    public GameController(short id, MapScene scene) {
        instance = this;
        scriptId = id;
        screen = scene;
        dirty = true;
        active = false;
    }

    /**
     * Each call does one stage and then increments stage. Stage 1 returns without advancing while
     * screen.initStage() is true, so it repeats until that returns false. The default branch also
     * returns without incrementing, so stage stays at 11.
     */
    public final void step() {
        switch (stage) {
            case 0: {
                // Scene area: left frameSide, top frameTop+1, width screenWidth-2*frameSide-1,
                // height half the screen minus frameTop+3. For example, a 240x320 screen with
                // frameSide 6 and frameTop 10 gives width 227 and height 147.
                screen.setBounds((short) GameScreen.frameSide,
                                 (short) (GameScreen.frameTop + 1),
                                 (short) (GameScreen.screenWidth - (GameScreen.frameSide << 1) - 1),
                                 (short) ((GameScreen.screenHeight >> 1) - (GameScreen.frameTop + 3)));
                Painter.initTracks();
                break;
            }
            case 1: {
                // A true result means the scene is still initialising, so this stage runs again on
                // the next call.
                if (screen.initStage()) return;
                break;
            }
            case 2: {
                // The slot's data is read as a ByteStream from stage 3 on.
                script = ResourceCache.loadByKey(scriptId, 11);
                break;
            }
            case 3: {
                // Reads the header. The position after it becomes scriptBase, so node offsets
                // count from the end of the header, and the root node at offset 0 is built last.
                thresholds = new short[28];
                for (int i = 0; i < 28; i++) {
                    thresholds[i] = ((ByteStream) script.data).readShort();
                }
                scriptBase = ((ByteStream) script.data).getPosition();
                nodeTable = buildNode((short) 0);
                break;
            }
            case 4: {
                // Lower-half dialog view: top at half the screen height plus 6, height a quarter
                // of the screen, so 166 and 80 on a 320-pixel screen.
                menuView = new GameVars((byte) 0, 0, 12, (GameScreen.screenHeight >> 1) + 6, GameScreen.screenWidth - 12, GameScreen.screenHeight >> 2);
                menuView.focused = true;
                menuView.setOffset(-9, 27);
                menuView.setHorizontalPadding(12, 0);
                menuView.bordered = true;
                break;
            }
            case 5: {
                // Same region as menuView; which of the two is drawn depends on currentEvent.kind.
                listView = new GameVars((byte) 1, 0, 12, (GameScreen.screenHeight >> 1) + 6, GameScreen.screenWidth - 12, GameScreen.screenHeight >> 2);
                listView.focused = true;
                listView.setOffset(-9, 27);
                listView.setHorizontalPadding(12, 0);
                listView.bordered = true;
                break;
            }
            case 6: {
                // Popup height is 40% of the screen height, margin 10% of the width, top offset 10% of the height
                int height = GameScreen.screenHeight * 40 / 100;
                int margin = GameScreen.screenWidth * 10 / 100;
                int topOffset = GameScreen.screenHeight * 10 / 100;
                // On a 240x320 screen this gives a 192-wide, 128-high popup at left 24 and top 32.
                popupView = new GameVars((byte) 3, 0, margin, topOffset, GameScreen.screenWidth - (margin << 1), height);
                break;
            }
            case 7: {
                // currentEvent stays null until a node is applied, so render and updateFrame must
                // not run on it before then.
                buffer = GameUtil.newBitArray(128);
                pendingNodes = new Vector();
                currentEvent = null;
                break;
            }
            case 8: {
                // The scene is set active only when the level is outside 1 to 4.
                screen.setActive(GameScreen.instance.level < 1 || GameScreen.instance.level > 4);
                Painter.recordIndexes[0] = (short) GameScreen.instance.level;
                Painter.recordIndexes[1] = (short) GameScreen.instance.scene;
                // recordIndexes choose the record, and skipRecords leaves dataTable where the next
                // byte is the starting scene mode.
                Painter.skipRecords(GameScreen.dataTable, 1, 3095, 2);
                screen.setMode((short) GameScreen.dataTable.readByte(), true);
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                // From here updateFrame and render do work; the next stage is the default branch.
                active = true;
                break;
            }
            default: {
                if (eventPending && Painter.animId == -1 && fadedOut) {
                    GameController.instance.updateFrame(0);
                }
                return;
            }
        }
        stage++;
    }

    /**
     * When oneStep is false, stages 0 through 7 all run, in order. When oneStep is true, only the single
     * stage (teardownStep>>1)-1 runs, so cleanup can continue one step per call. Stage 7 clears
     * instance, so it must come last.
     */
    public static void releaseAll(boolean oneStep) {
        GameVars.fancyPopup = false;
        if (instance == null) return;

        // Example for oneStep: teardownStep 2 or 3 runs stage 0, and 16 or 17 runs stage 7; other
        // values match no case and do nothing.
        for (int i = 0; i <= (oneStep ? 0 : 7); i++) {
            int step = oneStep ? ((GameScreen.teardownStep >> 1) - 1) : i;

            switch (step) {
                case 0: {
                    if (instance.script != null) {
                        // script takes whatever ResourceCache.release returns for that slot index.
                        instance.script = ResourceCache.release(instance.script.index);
                    }
                    break;
                }
                case 1: {
                    // Drops the node tree and the current event, and disposes the popup panel and
                    // its two buttons that GameVars holds.
                    instance.nodeTable = null;
                    instance.currentEvent = null;
                    if (GameVars.popupPanel != null) {
                        GameVars.popupPanel.dispose();
                        GameVars.popupPanel = null;
                    }
                    if (GameVars.okButton != null) {
                        GameVars.okButton.dispose();
                        GameVars.okButton = null;
                    }
                    if (GameVars.cancelButton != null) {
                        GameVars.cancelButton.dispose();
                        GameVars.cancelButton = null;
                    }
                    break;
                }
                case 2: {
                    if (instance.pendingNodes != null) {
                        instance.pendingNodes.removeAllElements();
                        instance.pendingNodes = null;
                    }
                    break;
                }
                case 3: {
                    if (menuView != null) {
                        menuView.dispose();
                        menuView = null;
                    }
                    break;
                }
                case 4: {
                    if (listView != null) {
                        listView.dispose();
                        listView = null;
                    }
                    break;
                }
                case 5: {
                    if (popupView != null) {
                        popupView.dispose();
                        popupView = null;
                    }
                    break;
                }
                case 6: {
                    if (screen != null) {
                        screen.reset();
                        screen = null;
                    }
                    break;
                }
                case 7: {
                    activeView = null;
                    // instance is cleared last because every earlier stage reaches fields through
                    // it.
                    instance = null;
                    break;
                }
            }
        }
    }

    /**
     * Seeks the script stream to scriptBase+offset so the new EventCommand reads from there. The
     * loop stops at the first threshold greater than offset, or at 28. Example: thresholds
     * starting 0, 50, 120 with offset 60 give i = 2.
     */
    public final EventCommand buildNode(short offset) {
        ((ByteStream) script.data).seek(scriptBase + offset);

        int i;
        for (i = 0; i < 28 && offset >= thresholds[i]; i++) {
        }

        return new EventCommand(i, script, offset);
    }

    /**
     * Offset -1 rebuilds the choice list from pendingNodes and returns before the advance check.
     * Any other value builds that node, acts on its kind, and then either sets advancePending or
     * leaves the next step to updateFrame.
     */
    private void applyNode(short nodeId) {
        if (nodeId == -1) {
            currentEvent = buildChoices((EventCommand) null);
            return;
        }
        currentEvent = buildNode(nodeId);
        EventCommand cmd = currentEvent;
        GameController ctl = GameController.instance;
        switch (cmd.kind) {
            case 1: {
                // The speaker sprite is added only for a positive speakerId.
                if (EventCommand.speakerId > 0) {
                    screen.addSprite(EventCommand.speakerId, (short) 0, (short) 0, (byte) 0,
                                      (short) EventCommand.speakerFrame, (byte) 0, false, (byte) -1, true, true, false);
                }
                menuView.showDialog(EventCommand.speech, EventCommand.speakerId, true);
                activeView = menuView;
                // Stops the key press that finishes this dialog from also advancing it until a
                // quiet screen frame clears completed.
                ctl.completed = true;
                break;
            }
            case 2: {
                // buildChoices returns cmd itself as element 0, so currentEvent stays this node
                // while listView gets the choices.
                ctl.currentEvent = ctl.buildChoices(cmd);
                activeView = listView;
                break;
            }
            case 3: {
                // Only switchMode 0 writes: bit switchValue in space switchId is set to
                // switchExpected.
                if (cmd.switchMode == 0) {
                    GameUtil.setBit(ctl.selectBuffer(cmd.switchId), (byte) cmd.switchValue, cmd.switchExpected);
                }
                break;
            }
            case 4: {
                // Same active rule as setup stage 8.
                screen.setActive(GameScreen.instance.level < 1 || GameScreen.instance.level > 4);
                screen.setMode(cmd.sceneMode, false);
                break;
            }
            case 5: {
                switch (cmd.moveType) {
                    case 1: {
                        // For types 1 to 4, fadedOut is false for 1 and 3 and true for 2 and 4,
                        // and fillColor is black for 1 and 2 and white for 3 and 4. Clearing
                        // activeView makes render draw the plain frame.
                        GameController.instance.fadedOut = false;
                        GameController.instance.fillColor = 0;
                        GameController.instance.dirty = true;
                        activeView = null;
                        // moveType 1 to 4 pick the effect index 0 to 3, with moveSeconds
                        // turned into milliseconds.
                        Painter.startAnim((byte) (cmd.moveType - 1), cmd.moveSeconds * 1000);
                        break;
                    }
                    case 2: {
                        GameController.instance.fadedOut = true;
                        GameController.instance.dirty = true;
                        activeView = null;
                        GameController.instance.fillColor = 0;
                        Painter.startAnim((byte) (cmd.moveType - 1), cmd.moveSeconds * 1000);
                        break;
                    }
                    case 3: {
                        GameController.instance.fadedOut = false;
                        GameController.instance.fillColor = 0xFFFFFF;
                        GameController.instance.dirty = true;
                        activeView = null;
                        Painter.startAnim((byte) (cmd.moveType - 1), cmd.moveSeconds * 1000);
                        break;
                    }
                    case 4: {
                        GameController.instance.fadedOut = true;
                        GameController.instance.fillColor = 0xFFFFFF;
                        GameController.instance.dirty = true;
                        activeView = null;
                        Painter.startAnim((byte) (cmd.moveType - 1), cmd.moveSeconds * 1000);
                        break;
                    }
                    case 5: case 6: case 7: case 8: {
                        screen.startEffect(cmd.moveType, cmd.moveX, cmd.moveY, cmd.moveLayer, cmd.moveSeconds, cmd.moveColor);
                        break;
                    }
                    case 9: case 10: case 11: {
                        // dataReady is set before the session starts for types 9 to 11 and cleared
                        // before it ends for 12 to 14.
                        screen.dataReady = true;
                        MapScene.startSession(cmd.moveType, cmd.moveColor, true);
                        break;
                    }
                    case 12: case 13: case 14: {
                        screen.dataReady = false;
                        MapScene.endSession(cmd.moveType);
                        break;
                    }
                    case 15: {
                        GameScreen.setFlag((byte) 0, true);
                        break;
                    }
                    case 16: {
                        GameScreen.setFlag((byte) 1, true);
                        break;
                    }
                    case 17: {
                        // Adds the bonuses and shows the popup near object 1, converted to display
                        // coordinates and raised 59 pixels. Example: statA 5 and statB 3 with
                        // moveY 3 make statB 6 > 5, so hardMode becomes true.
                        ctl.statA += cmd.moveX;
                        ctl.statB += cmd.moveY;
                        int effectY = MapScene.objectData[1][1] - screen.scroll[1]
                                        + GameScreen.instance.display.y - 52 - 7;
                        int effectX = MapScene.objectData[1][0] - GameScreen.instance.display.scroll[0]
                                        + GameScreen.instance.display.x;
                        int effectEndY = 5 + screen.y;
                        GameVars.showPopup(cmd.moveX, cmd.moveY, effectY, effectEndY, effectX);
                        GameScreen.hardMode = GameController.instance.statB > GameController.instance.statA;
                        break;
                    }
                    case 18: {
                        ctl.statA += cmd.moveX;
                        ctl.statB += cmd.moveY;
                        GameScreen.hardMode = GameController.instance.statB > GameController.instance.statA;
                        break;
                    }
                    case 19: {
                        // Type 19 saves the popup's top and height, then moves it to top 4 and
                        // makes it 10 taller. Type 20 restores those saved values, so it expects a
                        // type 19 to have run first.
                        EventCommand.savedPopupTop = popupView.top;
                        EventCommand.savedPopupHeight = popupView.height;
                        popupView.setBounds(popupView.left, 4, popupView.right, EventCommand.savedPopupHeight + 10);
                        GameVars.fancyPopup = true;
                        break;
                    }
                    case 20: {
                        popupView.setBounds(popupView.left, EventCommand.savedPopupTop, popupView.right, EventCommand.savedPopupHeight);
                        GameVars.fancyPopup = false;
                        break;
                    }
                }
                // Every move type leaves waitingInput equal to moveWait.
                GameController.instance.waitingInput = cmd.moveWait;
                break;
            }
            case 6: {
                ctl.actionDone = cmd.startsMatch;
                if (!cmd.startsMatch) {
                    // With either startsMatch value, actionDone always ends up true.
                    ctl.actionDone = true;
                }
                break;
            }
            case 7: {
                // objectId 0 skips the sprite; animSkip is passed negated.
                if (cmd.objectId != 0) {
                    screen.addSprite(cmd.objectId, cmd.objectX, cmd.objectY, cmd.objectLayer,
                                      (short) cmd.objectFrame, cmd.objectFacing, false, (byte) -1, true, !cmd.animSkip, false);
                }
                GameController.instance.waitingInput = cmd.animWait;
                break;
            }
            case 8: {
                popupView.showDialog(cmd.extraText, (byte) -1, true);
                break;
            }
            case 9: {
                // The title is shown only when it is non-empty. The command always waits, and hint
                // 10 matches updateHints for kind 9.
                if (cmd.messageTitle.length() > 0) {
                    screen.showText(cmd.messageTitle, cmd.messageType);
                }
                screen.update(cmd.messageWait);
                GameController.instance.waitingInput = true;
                GameScreen.buttonStates[1] = 10;
                GameScreen.bottomBarDirty = true;
                break;
            }
            case 11: {
                screen.setTarget(cmd.scrollX, cmd.scrollY, cmd.scrollJump, true, (short) cmd.scrollAnchor);
                GameController.instance.waitingInput = true;
                break;
            }
            case 12: {
                screen.setMode(cmd.awaitedMode, false);
                GameController.instance.waitingInput = true;
                break;
            }
            case 13: {
                screen.removeSprite(cmd.spriteId, true);
                break;
            }
            case 17: {
                if (MusicPlayer.musicEnabled) {
                    // Table entries are 2 bytes each. Example: trackSlot 3 seeks to 7649+6+2 =
                    // 7657 and plays the short stored there.
                    GameScreen.dataTable.seek(7649 + 2 * cmd.trackSlot + 2);
                    MusicPlayer.play(GameScreen.dataTable.readShort(), false);
                }
                break;
            }
        }

        // Advances right away unless the command waits. Kinds 2, 6 and 8, and kind 1 with a
        // non-empty speech, wait, as does any command that set waitingInput.
        if ((cmd.kind != 1 || EventCommand.speech.length() != 0) &&
            (cmd.kind == 1 || cmd.kind == 6 || cmd.kind == 2 || cmd.kind == 8 || ctl.waitingInput)) {
            return;
        }
        // Non-waiting commands therefore chain at one per frame on which the screen is idle.
        ctl.advancePending = true;
    }

    /**
     * Given a parent, this refills pendingNodes with the parent followed by one node per choiceIds
     * entry. Given null, it reuses the list, which must then hold at least one node. The speaker
     * sprite uses element 0's speakerType, each label is built from a node's text, and element 0
     * is returned.
     */
    private EventCommand buildChoices(EventCommand parent) {
        EventCommand.speakerId = 1;
        if (parent != null) {
            short[] children = parent.choiceIds;
            short idx = 0;
            pendingNodes.removeAllElements();
            pendingNodes.addElement(parent);
            if (children != null) {
                while (idx < children.length) {
                    pendingNodes.addElement(buildNode(children[idx++]));
                }
            }
        }
        screen.addSprite((byte) 1, (short) 0, (short) 0, (byte) 0,
                          (short) ((EventCommand) pendingNodes.elementAt(0)).speakerType,
                          (byte) 0, false, (byte) -1, true, false, false);
        EventCommand[] cmds = new EventCommand[pendingNodes.size()];
        String[] labels = new String[cmds.length];
        for (int i = 0; i < cmds.length; i++) {
            EventCommand cmd = (EventCommand) pendingNodes.elementAt(i);
            cmds[i] = cmd;
            labels[i] = new String(cmd.text);
        }
        listView.setMenu(labels, cmds);
        return (EventCommand) pendingNodes.elementAt(0);
    }

    private byte[] selectBuffer(short space) {
        // Switch space 0 uses the local 128-bit buffer; every other value uses
        // GameScreen.flagBuffer.
        return (space == 0) ? buffer : GameScreen.flagBuffer;
    }

    /**
     * Reads one bit from the space chosen by selectBuffer.
     */
    public final boolean checkBit(short space, short bit) {
        return GameUtil.getBit(selectBuffer(space), bit);
    }

    /**
     * Order each frame: popup countdown, screen update, then a return while the screen is busy.
     * After that a pending advance is applied, a wait is resolved, and only then are keys handled
     * for the current kind.
     */
    public final void updateFrame(int keys) {
        if (!active) {
            return;
        }
        if (GameVars.popupShown) {
            inTransition = true;
            // Counts down once per frame until it reaches popupEndY, then clears the fade state.
            if (GameVars.popupY > GameVars.popupEndY) {
                GameVars.popupY--;
            } else if (GameVars.popupY <= GameVars.popupEndY) {
                GameVars.popupY = 0;
                GameVars.bonusA = 0;
                GameVars.bonusB = 0;
                GameVars.popupShown = false;
                inTransition = false;
            }
            MapScene.needsRedraw = true;
            dirty = true;
            GameScreen.redrawAll = true;
        }
        // keys goes to the scene first; node logic waits while isBusy() is true.
        screen.update(keys);
        if (screen.isBusy()) {
            return;
        }
        if (advancePending) {
            advancePending = false;
            // Each pending advance applies exactly one node and ends the frame.
            applyNode(currentEvent.resolveCondition());
            return;
        }
        // With no pending screen updates, completed clears and a wait resolves into the next node.
        // With pending updates, a waiting command blocks key handling.
        if (!screen.hasPendingUpdates()) {
            completed = false;
            if (waitingInput) {
                waitingInput = false;
                applyNode(currentEvent.resolveCondition());
                return;
            }
        } else if (waitingInput) {
            return;
        }
        switch (currentEvent.kind) {
            case 1: {
                // Advance once menuView.handleKey returns true and completed is false
                if (menuView.handleKey(keys) && !completed) {
                    GameScreen.buttonStates[1] = 0;
                    GameScreen.bottomBarDirty = true;
                    applyNode(currentEvent.resolveCondition());
                }
                break;
            }
            case 2: {
                // The selection is compared before and after the key so the speaker sprite changes
                // only when the highlighted item changes.
                EventCommand prevItem = (EventCommand) listView.getSelectedValue();
                boolean selected = listView.handleKey(keys);
                EventCommand curItem = (EventCommand) listView.getSelectedValue();
                if (curItem != prevItem) {
                    screen.addSprite((byte) 1, (short) 0, (short) 0, (byte) 0,
                                      (short) curItem.speakerType, (byte) 0, false, (byte) -1, true, false, false);
                }
                if (selected) {
                    GameScreen.buttonStates[1] = 0;
                    GameScreen.bottomBarDirty = true;
                    // Follows the chosen item's own condition; its stat bonuses are added
                    // afterwards, and the popup shows only when a bonus is non-zero.
                    applyNode(curItem.resolveCondition());
                    statA += curItem.statABonus;
                    statB += curItem.statBBonus;
                    GameScreen.hardMode = GameController.instance.statB > GameController.instance.statA;
                    boolean shouldPlayEffect = curItem.statBBonus != 0 || curItem.statABonus != 0;
                    if (shouldPlayEffect) {
                        int effectY = MapScene.objectData[1][1] - screen.scroll[1]
                                        + GameScreen.instance.display.y - 52 - 7;
                        int effectX = MapScene.objectData[1][0] - GameScreen.instance.display.scroll[0]
                                        + GameScreen.instance.display.x;
                        int effectEndY = 5 + screen.y;
                        GameVars.showPopup(curItem.statABonus, curItem.statBBonus, effectY, effectEndY, effectX);
                    }
                }
                // A map redraw also marks the list for repainting.
                if (MapScene.needsRedraw) {
                    listView.dirty = true;
                }
                break;
            }
            case 8: {
                if (popupView.handleKey(keys)) {
                    GameScreen.buttonStates[1] = 0;
                    GameScreen.bottomBarDirty = true;
                    applyNode(currentEvent.resolveCondition());
                    GameScreen.redrawAll = true;
                } else if (MapScene.needsRedraw) {
                    popupView.dirty = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the scene with fillColor once a fade has ended on a faded-out state, otherwise paints
     * the scene. It then draws the view for the current kind; kind 8 redraws the frame or
     * activeView only on a full redraw, but always paints the popup.
     */
    public final void render(Graphics g) {
        if (!active) {
            return;
        }
        if (Painter.animId == -1 && fadedOut) {
            g.setColor(fillColor);
            g.fillRect(screen.x, screen.y, screen.width, screen.height);
        } else {
            screen.paint(g);
        }
        switch (currentEvent.kind) {
            case 1: {
                menuView.paint(g);
                break;
            }
            case 2: {
                listView.paint(g);
                break;
            }
            case 8: {
                if (GameScreen.redrawAll) {
                    if (activeView == null) {
                        Painter.drawFrame(GameScreen.frameTop,
                                          GameScreen.screenHeight >> 1,
                                          GameScreen.screenHeight >> 1,
                                          GameScreen.frameSide, (byte) 7);
                    } else {
                        activeView.paint(g);
                    }
                }
                popupView.paint(g);
                break;
            }
            default: {
                // The frame and logo are redrawn only when dirty or on a full redraw.
                if (!dirty && !GameScreen.redrawAll) {
                    break;
                }
                if (activeView == null) {
                    Painter.drawFrame(GameScreen.frameTop,
                                      GameScreen.screenHeight >> 1,
                                      GameScreen.screenHeight >> 1,
                                      GameScreen.frameSide, (byte) 7);
                } else {
                    activeView.paint(g);
                }
                dirty = false;
                // The logo's y is 50 pixels above the bottom, so 270 on a 320-pixel screen.
                int logoY = GameScreen.screenHeight - 11 - 2 - 12 - 25;
                MenuScreen.drawLogo(GameScreen.screenWidth >> 1, logoY);
                break;
            }
        }
    }

    /**
     * Sets the bottom-bar hint for the current kind. Kind 2 is left unchanged when flag 34 or 35
     * is set. Kind 1 shows 9 while lines remain below: lineCount 10, visibleLines 4 and
     * firstVisible 5 give 9, and at 6 it gives 6. Kind 8 shows 9 whenever the text overflows.
     */
    public final void updateHints() {
        switch (currentEvent.kind) {
            case 2: {
                if (!GameScreen.hasFlag((byte) 34) && !GameScreen.hasFlag((byte) 35)) {
                    GameScreen.buttonStates[1] = 7;
                }
                break;
            }
            case 1: {
                if (menuView.firstVisible < menuView.lineCount - menuView.visibleLines) {
                    GameScreen.buttonStates[1] = 9;
                } else {
                    GameScreen.buttonStates[1] = 6;
                }
                break;
            }
            case 8: {
                if (popupView.lineCount > popupView.visibleLines) {
                    GameScreen.buttonStates[1] = 9;
                } else {
                    GameScreen.buttonStates[1] = 6;
                }
                break;
            }
            case 9: {
                GameScreen.buttonStates[1] = 10;
                break;
            }
            default: {
                GameScreen.buttonStates[1] = 0;
                break;
            }
        }
        GameScreen.bottomBarDirty = true;
    }
}
