/**
 * Plays a frame-based animation of a Sprite from ResourceCache. Each frame is a list of entries: a
 * value byte that render passes to the sprite and a duration byte that paces advance. start picks
 * a frame. For a locked sprite, start first marks in slotState the images the new frame needs and
 * loads the missing ones. If any load happens while a frame is already playing, the switch waits
 * for the next advance, which then frees images no longer marked in use. Child states in children
 * are advanced when propagate is set, and are stopped and released with this one.
 */
public final class LabelState {

    /**
     * Cache entry holding the sprite; null once release has run, which makes a second release do
     * nothing.
     */
    private Slot handle;
    public Sprite data;
    /**
     * Index into the sprite's per-frame arrays, or -1 until start first runs.
     */
    public int frame;
    /**
     * Frame requested by start but held back until the next advance, or -1 when none is waiting.
     */
    private int pendingFrame;
    /**
     * Value byte of the entry at index, which render hands to drawFrame.
     */
    public int currentValue;
    public boolean finished;
    /**
     * Current entry within the frame; advance moves it by direction until it equals endIndex.
     */
    public int index;
    public int endIndex;
    /**
     * Step added to index: 1 plays entries upward from 0, and any other value makes initFrame
     * start at the last entry and end at 0.
     */
    private int direction;
    /**
     * Ticks spent on the current entry; advance moves on once it reaches that entry's duration
     * byte.
     */
    public byte counter;
    private boolean loop;
    public LabelState[] children;
    public boolean propagate;
    public boolean active;
    public int startIndex;
    public int step;
    /**
     * Horizontal offset taken from the frame's first rectangle value by applyDirection.
     */
    private int offset;
    public boolean reverse;
    public boolean visible;
    public boolean enabled;
    private boolean allowMerge;
    // per image: 0 unloaded, 1 loaded but unused, 2 in use, 3 to be loaded
    public byte[] slotState;
    /**
     * Set by loadPending when it loads any image, and tells advance that a held frame switch is
     * waiting.
     */
    private boolean changed;
    public short imageSet;

    /**
     * The sprite is fetched from ResourceCache under key with type 4. A frame of -1 means no frame
     * has started yet, and an image set of 0 means setImageSet has not been called.
     */
    public LabelState(short key) {
        imageSet = 0;
        pendingFrame = -1;
        handle = ResourceCache.loadByKey(key, 4);
        data = (Sprite) handle.data;
        // One state byte per sprite image, all starting at 0.
        slotState = new byte[data.images.length];
        allowMerge = true;
        enabled = true;
        reverse = false;
        visible = true;
        frame = -1;
        // A negative childCount leaves children null, which release and stopAll check for;
        // propagate and releaseFirstChild need the array.
        if (data.childCount >= 0) {
            children = new LabelState[data.childCount];
        }
        propagate = false;
        active = true;
        direction = 1;
    }

    /**
     * Releases active children from the last slot down, clears every child slot, stops this
     * state's images and then frees the sprite handle; it returns null so a caller can write field
     * = field.release().
     */
    public final LabelState release() {
        if (handle != null) {
            if (children != null) {
                for (int k = children.length - 1; k >= 0; k--) {
                    if (children[k] != null && children[k].active) {
                        children[k].release();
                    }
                    children[k] = null;
                }
            }
            stopAll();
            ResourceCache.release(handle.index);
        }
        handle = null;
        return null;
    }

    /**
     * Each entry is two bytes in frameData, the value at index*2 and its duration at index*2+1, so
     * entry 3 reads byte 6.
     */
    private int readFrameByte(int frameNo) {
        return data.frameData[frameNo][index << 1] & 0xff;
    }

    private void applyDirection(boolean backward) {
        // Only frames with bit 0 of frameFlags set change offset; other frames keep the previous
        // one.
        if ((data.frameFlags[frame] & 1) != 0) {
            // frameRects holds four values per frame and the first is used, so frame 2 reads
            // element 8.
            offset = data.frameRects[frame << 2];
            if (backward) {
                offset = -offset;
            }
        }
    }

    /**
     * Needs children with at least one slot; the slot is cleared even when its child is inactive,
     * and then nothing is released.
     */
    public final void releaseFirstChild() {
        if (children[0] != null && children[0].active) {
            children[0].release();
        }
        children[0] = null;
    }

    /**
     * Starts frame frameNo. With canMerge set while the label is hidden and merging is allowed,
     * the odd frame of the pair is used, so 4 becomes 5. Numbers past the end are clamped to the
     * last frame: with 6 frames, 9 becomes 5.
     */
    public final void start(int frameNo, boolean isLoop, boolean canMerge) {
        if (canMerge && !visible && allowMerge) {
            frameNo |= 1;
        }
        if (frameNo >= data.entryCounts.length) {
            frameNo = data.entryCounts.length - 1;
        }
        loop = isLoop;
        pendingFrame = frameNo;
        changed = false;
        // For a locked sprite the new frame's images are marked and loaded before anything is
        // drawn from it.
        if (data.locked) {
            updateSlots(pendingFrame);
            loadPending();
        }
        // If images had to be loaded while a frame is running, the old frame keeps playing with
        // pendingFrame still set, and advance performs the switch; finished is cleared so callers
        // keep ticking.
        if (changed && frame != -1) {
            finished = false;
            return;
        }
        // Nothing was loaded, or no frame was playing yet, so the switch happens at once.
        pendingFrame = -1;
        frame = frameNo;
        initFrame();
        applyDirection(reverse);
    }

    /**
     * Resets to the first entry of the current frame in playback order: with direction 1 and 5
     * entries, index runs from 0 up to endIndex 4.
     */
    public final void initFrame() {
        if (direction == 1) {
            endIndex = data.entryCounts[frame] - 1;
            index = 0;
        } else {
            endIndex = 0;
            index = data.entryCounts[frame] - 1;
        }
        currentValue = readFrameByte(frame);
        counter = 0;
        finished = false;
    }

    /**
     * Counts one tick on the current entry. After the entry's duration it steps to the next entry,
     * and at endIndex it either restarts the frame when looping or sets finished, leaving index at
     * the end.
     */
    public final void advance() {
        if (!changed) {
            // counter restarts at 0 and is incremented before the compare, so a duration of 3
            // moves on at the third call.
            if (++counter < data.frameData[frame][(index << 1) + 1]) {
                return;
            }
            if (index == endIndex) {
                if (loop) {
                    initFrame();
                } else {
                    finished = true;
                }
            } else {
                index += direction;
                currentValue = readFrameByte(frame);
            }
            counter = 0;
        } else {
            changed = false;
            if (!changed) {
                if (pendingFrame == -1) {
                    advance();
                    return;
                }
                unloadPending();
                frame = pendingFrame;
                initFrame();
                applyDirection(reverse);
                pendingFrame = -1;
            }
        }
        // Children advance after this state, once per call, only when propagate is set.
        if (propagate) {
            for (int m = 0; m < children.length; m++) {
                if (children[m] != null) {
                    children[m].advance();
                }
            }
        }
    }

    public final void render(int x, int y, boolean mirrorX, boolean mirrorY) {
        // This is set on every draw so the sprite renders with this label's image set.
        data.imageSet = imageSet;
        // Horizontal mirroring is off for a disabled label, whatever mirrorX says.
        data.drawFrame(x, y, enabled ? mirrorX : false, mirrorY, currentValue, children);
    }

    /**
     * Frees every image in state 1 and stores what ResourceCache.release returns into that images
     * slot.
     */
    private void unloadPending() {
        for (int k = slotState.length - 1; k >= 0; k--) {
            if (slotState[k] == 1) {
                slotState[k] = 0;
                if (data.images[k] != null) {
                    data.images[k] = ResourceCache.release(data.images[k].index);
                }
            }
        }
    }

    /**
     * Stores variant + 1, so setImageSet(0) gives image set 1 and 0 still means unset. Work is done only
     * when the value changes. In locked mode the current frame's images are re-marked, unused ones
     * are released, then missing ones are loaded, in that order.
     */
    public final void setImageSet(short variant) {
        short newImageSet = (short) (variant + 1);
        if (imageSet != newImageSet) {
            imageSet = newImageSet;
            if (data.locked) {
                updateSlots(frame);
                unloadPending();
                loadPending();
            }
        }
    }

    /**
     * Loads each image in state 3 by its key and marks it in use; changed records that at least
     * one load happened.
     */
    private void loadPending() {
        for (int k = slotState.length - 1; k >= 0; k--) {
            if (slotState[k] == 3) {
                slotState[k] = 2;
                data.images[k] = ResourceCache.loadById(data.imageKeys[k], 1);
                changed = true;
            }
        }
    }

    /**
     * For a locked sprite, all in-use images are demoted and freed; otherwise the sprite releases
     * its own data. Active children are then stopped the same way.
     */
    private void stopAll() {
        if (data.locked) {
            for (int k = slotState.length - 1; k >= 0; k--) {
                if (slotState[k] == 2) {
                    slotState[k] = 1;
                }
            }
            unloadPending();
        } else {
            data.release();
        }
        if (children != null) {
            for (int m = children.length - 1; m >= 0; m--) {
                if (children[m] != null && children[m].active) {
                    children[m].stopAll();
                }
            }
        }
    }

    // Marks every image referenced by the given frame as in use or to be loaded.
    private void updateSlots(int frameNo) {
        // -1 means no frame has started, so there is nothing to mark.
        if (frameNo == -1) {
            return;
        }
        // Every in-use image is demoted first, and whatever the frame references is promoted back
        // below, so afterwards state 1 means no longer needed.
        for (int k = slotState.length - 1; k >= 0; k--) {
            if (slotState[k] == 2) {
                slotState[k] = 1;
            }
        }
        // index is borrowed to walk the frame's entries from last to first, and is restored after.
        int savedIndex = index;
        index = data.entryCounts[frameNo] - 1;
        while (index >= 0) {
            int base = readFrameByte(frameNo);
            // The command length in bytes is 4, plus 2 when coordinates are 16-bit (format
            // bit 1), plus 1 for a 16-bit cell index.
            int cmdSize = 4;
            if ((data.format & 2) != 0) {
                cmdSize += 2;
            }
            if (data.wideIndices) {
                cmdSize++;
            }
            // The command count is the byte length divided by the command size: 12 bytes of 4-byte
            // commands give 3 commands.
            for (int cmd = data.drawCommands[base].length / cmdSize - 1; cmd >= 0; cmd--) {
                // decode the command into Sprite.decodedCommand: value, x, y, cell index
                if (Sprite.decodedCommand == null) {
                    Sprite.decodedCommand = new int[4];
                }
                Sprite.currentCommands = data.drawCommands[base];
                int size = 4;
                if ((data.format & 2) != 0) {
                    size += 2;
                }
                if (data.wideIndices) {
                    size++;
                }
                int pos = cmd * size;
                Sprite.decodedCommand[0] = Sprite.currentCommands[pos];
                Sprite.decodedCommand[1] = 0;
                Sprite.decodedCommand[2] = 0;
                // With 16-bit coordinates, x is bytes 1-2 and y is bytes 3-4 of the command;
                // otherwise x is byte 1 and y is byte 2. Bits 0 and 1 of Sprite.currentFlags
                // negate x and y.
                if ((data.format & 2) != 0) {
                    pos++;
                    if ((Sprite.currentFlags & 1) != 0) {
                        Sprite.decodedCommand[1] -= Sprite.currentCommands[pos] << 8 | Sprite.currentCommands[pos + 1] & 0xff;
                    } else {
                        Sprite.decodedCommand[1] += Sprite.currentCommands[pos] << 8 | Sprite.currentCommands[pos + 1] & 0xff;
                    }
                    pos++;
                    if ((Sprite.currentFlags & 2) != 0) {
                        Sprite.decodedCommand[2] -= Sprite.currentCommands[pos + 1] << 8 | Sprite.currentCommands[pos + 2] & 0xff;
                    } else {
                        Sprite.decodedCommand[2] += Sprite.currentCommands[pos + 1] << 8 | Sprite.currentCommands[pos + 2] & 0xff;
                    }
                } else {
                    if ((Sprite.currentFlags & 1) != 0) {
                        Sprite.decodedCommand[1] -= Sprite.currentCommands[pos + 1];
                    } else {
                        Sprite.decodedCommand[1] += Sprite.currentCommands[pos + 1];
                    }
                    if ((Sprite.currentFlags & 2) != 0) {
                        Sprite.decodedCommand[2] -= Sprite.currentCommands[pos + 2];
                    } else {
                        Sprite.decodedCommand[2] += Sprite.currentCommands[pos + 2];
                    }
                }
                // The cell index follows the coordinates, for example bytes 5-6 of a 7-byte
                // command. An all-ones value means no cell; other values are multiplied by 5
                // because cellData holds five shorts per cell, and the first of them is read
                // below.
                if (data.wideIndices) {
                    pos++;
                    Sprite.decodedCommand[3] = 0xffff & (Sprite.currentCommands[pos + 2] << 8 | Sprite.currentCommands[pos + 3] & 0xff);
                    if (Sprite.decodedCommand[3] == 65535) {
                        Sprite.decodedCommand[3] = -1;
                    } else {
                        Sprite.decodedCommand[3] *= 5;
                    }
                } else {
                    Sprite.decodedCommand[3] = Sprite.currentCommands[pos + 3] & 0xff;
                    if (Sprite.decodedCommand[3] == 255) {
                        Sprite.decodedCommand[3] = -1;
                    } else {
                        Sprite.decodedCommand[3] *= 5;
                    }
                }
                int[] decoded;
                if ((decoded = Sprite.decodedCommand)[3] != -1) {
                    short cell = data.cellData[decoded[3]];
                    // Images are grouped in blocks of imageCount per image set: cell 3 with
                    // imageCount 10 and imageSet 2 gives image 23.
                    int idx = cell + data.imageCount * imageSet;
                    // A loaded image is marked in use again and an unloaded one is queued for
                    // loadPending; states 2 and 3 are left as they are.
                    if (slotState[idx] == 1) {
                        slotState[idx] = 2;
                    } else if (slotState[idx] == 0) {
                        slotState[idx] = 3;
                    }
                }
            }
            index--;
        }
        index = savedIndex;
    }
}
