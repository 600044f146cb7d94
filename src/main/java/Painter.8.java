import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints menus, the bottom button bar, the screen frame and the slot images used as arrows and
 * markers.
 */
public final class Painter {

    public static short cursorIndex;
    public static Asset currentSprite = null;
    private static Asset iconImage = null;
    private static char[] textBuffer;
    private static int charCount;
    private static int[] offsetsA = {0, 0, 0};
    private static int[] offsetsB = {0, 0, 0};
    public static short slotCount;
    private static Asset[] slotImages;

    public static void paintMenu(Menu menu, boolean redraw) {
        if ((Engine.cursorLimit & 16) == 0) {
            return;
        }

        Graphics graphics = Renderer.getGraphics();
        Menu.setNormalStyle();
        // In dialog mode rows start at dialogY + 6 (3 + 4 - 1). Otherwise they start at the menu's
        // own cursorIndex.
        int y = Engine.needsRedraw ? Engine.dialogY + 3 + 4 - 1 : menu.cursorIndex;
        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        // XOR toggles bit 32, so it does not only clear it. When a repaint comes from forceRedraw2
        // while bit 32 is clear, this sets the bit and the next call paints again.
        if ((Engine.cursorLimit & 32) != 0 || Engine.forceRedraw2) {
            Engine.cursorLimit ^= 32;
            // The popup is drawn first so the rows paint over it. It shows when subMenu exists and
            // either there is no subMenus array, or the selected row has no sub-menu or one with
            // nothing selected (-1).
            if (menu.subMenu != null && menu.subMenus != null
                    && (menu.subMenus[menu.selected] == null || menu.subMenus[menu.selected] != null && menu.subMenus[menu.selected].selected == -1)
                    || menu.subMenu != null && menu.subMenus == null) {
                if (Engine.needsRedraw) {
                    y += 10 + Renderer.getFontHeight() + 2;
                    fillPanel(Engine.dialogX + (Engine.dialogWidth - Engine.maxTitleWidth >> 1) - 3, Engine.dialogY + 10 - 3, Engine.maxTitleWidth + 6, Engine.fontHeight, (byte) 5, 2);
                    menu.subMenu.contentY = Engine.dialogY + 10;
                } else {
                    graphics.setClip(menu.subMenu.left - 7, menu.subMenu.contentTop - 7, menu.subMenu.right + 14, menu.subMenu.contentHeight + 14);
                    Engine.drawBox(menu.subMenu.left - 3, menu.subMenu.contentTop - 3, menu.subMenu.right + 6, menu.subMenu.contentHeight + 6);
                }

                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                Menu.setPopupStyle();
                menu.subMenu.paintRows(graphics, 0, false);
            }

            for (int row = menu.topRow; row < menu.rows.length && row < menu.topRow + menu.visibleRows; ++row) {
                int style;
                if (menu.selected == row) {
                    Menu.resetScreen();
                    style = -91;
                } else if (menu.disabled[row]) {
                    menu.reopen();
                    style = -92;
                } else {
                    Menu.setNormalStyle();
                    style = -90;
                }

                // Empty rows are skipped entirely and do not advance y, so they take no vertical
                // space.
                if (menu.rows[row].length > 0) {
                    boolean halfWidth = row == menu.rows.length - 1 && Engine.commandCode == -15 && menu.subMenus != null;
                    int length = menu.rows[row].length;
                    int width;
                    // The label width is clamped to margin. Alignment 2 centres, 1 right-aligns,
                    // and a half-width row right-aligns within the left half. With margin 100 and
                    // width 40 these add 30, 60 and 10.
                    if ((width = menu.rowWidths[row]) > menu.margin) {
                        width = menu.margin;
                    }

                    int x = menu.scrollOffset;
                    if (menu.alignment == 2) {
                        x += (menu.margin - width) / 2;
                    } else if (!halfWidth && menu.alignment == 1) {
                        x += menu.margin - width;
                    } else if (halfWidth && menu.alignment == 1) {
                        x += menu.margin / 2 - width;
                    }

                    // A row whose sub-menu has a selection shows that value beside its label
                    boolean hasValue = false;
                    if (menu.subMenus != null && menu.subMenus.length > 0 && menu.subMenus[row] != null && menu.subMenus[row].selected != -1) {
                        hasValue = true;
                    }

                    // In dialog mode the text is centred on the screen and the alignment above is
                    // ignored.
                    if (Engine.needsRedraw) {
                        x = Engine.screenWidth - width >> 1;
                    } else {
                        int boxX = menu.scrollOffset - 8;
                        // When halfWidth is set, the first two terms round (margin + 1) / 2 up.
                        // Margin 100 gives 50 + 1 = 51. Otherwise they give margin + 1. With
                        // scrollOffset 10 and a full-width row the box is 101 + 31 = 132 wide.
                        int boxWidth = (menu.margin + 1 >> (halfWidth ? 1 : 0)) + (menu.margin + 1) % (halfWidth ? 2 : 1) + (menu.scrollOffset + 22 - 1);
                        fillPanel(boxX, y - 3, boxWidth, Engine.fontHeight, (byte) 14, style == -91 ? 12 : 13);
                        if (hasValue) {
                            // Uses the same round-up halving on screenWidth - 119, so the 31-pixel
                            // value box lines up with the value text.
                            fillPanel((Engine.screenWidth - 120 + 1 >> (halfWidth ? 1 : 0)) + (Engine.screenWidth - 120 + 1) % (halfWidth ? 2 : 1), y - 3, 31, Engine.fontHeight, (byte) 14, 12);
                        }

                        if (style == -91 && !hasValue) {
                            drawSlotImage(boxX + boxWidth - 5, y + (Renderer.getFontHeight() >> 1), (byte) 2, 0, true, true, (byte) 0, (byte) 0);
                        }
                    }

                    if (Engine.needsRedraw) {
                        x = Engine.screenWidth - width >> 1;
                        graphics.setClip(Engine.dialogX, Engine.dialogY, Engine.dialogWidth, Engine.dialogHeight);
                        fillPanel(Engine.dialogX + (Engine.dialogWidth - Engine.maxLabelWidth >> 1), y, Engine.maxLabelWidth, Engine.fontHeight, (byte) 14, style == -91 ? 12 : 13);
                        y += 3;
                    }

                    Renderer.drawText(menu.rows[row], 0, length, x - 1, y);
                    if (hasValue) {
                        // The value is right-aligned so it ends 31 pixels past the end of the
                        // label.
                        int valueX = x + width + 31 - menu.subMenus[row].rowWidths[menu.subMenus[row].selected];
                        int valueLength = menu.subMenus[row].rows[menu.subMenus[row].selected].length;
                        Renderer.drawText(menu.subMenus[row].rows[menu.subMenus[row].selected], 0, valueLength, valueX, y);
                        if (menu.subMenus[row].subMenu != null) {
                            graphics.setClip(menu.subMenus[row].subMenu.left - 7, menu.subMenus[row].subMenu.contentTop - 7, menu.subMenus[row].subMenu.right + 14,
                                    menu.subMenus[row].subMenu.contentHeight + 14);
                            Engine.drawBox(menu.subMenus[row].subMenu.left - 3, menu.subMenus[row].subMenu.contentTop - 3, menu.subMenus[row].subMenu.right + 6,
                                    menu.subMenus[row].subMenu.contentHeight + 6);
                            graphics.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                            Menu.setPopupStyle();
                            menu.subMenus[row].subMenu.paintRows(graphics, 0, false);
                        }

                        int arrowX = menu.scrollOffset - 8;
                        // These are 19 pixels further right than the row box edge. Slot images 1
                        // and 3 sit 16 pixels above and 17 below the text midline.
                        int arrowWidth = (menu.margin + 1 >> (halfWidth ? 1 : 0)) + (menu.margin + 1) % (halfWidth ? 2 : 1)
                                + (menu.scrollOffset + 22 - 1) + 15 + 4;
                        drawSlotImage(arrowX + arrowWidth - 5, y + (Renderer.getFontHeight() >> 1) - 15 - 1, (byte) 1, 0, true, true, (byte) 0, (byte) 0);
                        drawSlotImage(arrowX + arrowWidth - 5, y + (Renderer.getFontHeight() >> 1) + 15 + 2, (byte) 3, 0, true, true, (byte) 0, (byte) 0);
                    }

                    if (Engine.needsRedraw) {
                        y += Engine.fontHeight;
                    } else {
                        // Outside dialogs the row pitch is the font ascent plus the menu's
                        // lineGap, not the full font height.
                        y += Renderer.font.ascent + menu.lineGap;
                    }
                }
            }
        }
    }

    public static void drawBottomBar(Graphics g) {
        if (Engine.buttonStates == null) {
            return;
        }
        // The clip is saved here and restored at the end. No return lies between the two.
        Renderer.saveClip();
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        if (Engine.commandCode != -3) {
            int barH = 13;
            // The 13-pixel bar ends exactly at the bottom edge of the screen.
            int barY = Engine.screenHeight - 11 - 2;
            fillPanel(0, barY, Engine.screenWidth, barH, (byte) 0, 2);
        }
        // Ids are cleared every call, so only slots whose state sets an id this frame get drawn.
        for (byte slot = 0; slot < offsetsA.length; ++slot) {
            offsetsA[slot] = 0;
        }

        switch (Engine.buttonStates[0]) {
            case 1:
                if ((!Engine.isFlagChanged() && Engine.hasOption((byte) 29) || Engine.hasFlag((byte) 20) || Scene.current != null && Scene.state == 51) && Scene.current != null
                        && Scene.state != 0 && Scene.state != 1 && !Scene.current.hasMoved2) {
                    offsetsA[0] = 5122;  // 0x1402
                }
                break;
            default:
                break;
        }

        switch (Engine.buttonStates[1]) {
            case 6:
                // offsetsB holds last call's states. The text is reloaded only when the middle
                // state changes, and textBuffer is shared by cases 6, 7, 9 and 10.
                if (offsetsB[1] != Engine.buttonStates[1]) {
                    textBuffer = loadString(1446).toCharArray();
                }

                // Unlike the other cases, the width is measured on every call.
                charCount = Renderer.measureText(textBuffer, 0, textBuffer.length);
                Renderer.drawOutlinedText(Engine.loadEntry(0), textBuffer, textBuffer.length, Engine.screenWidth - charCount >> 1, Engine.textY);
                break;
            case 7:
                if (offsetsB[1] != Engine.buttonStates[1]) {
                    textBuffer = loadString(1438).toCharArray();
                    charCount = Renderer.measureText(textBuffer, 0, textBuffer.length);
                }

                Renderer.drawOutlinedText(Engine.loadEntry(0), textBuffer, textBuffer.length, Engine.screenWidth - charCount >> 1, Engine.textY);
                break;
            case 8:
                Renderer.drawFrameRegion(Engine.hud.frameSlot, 0, 0, ((Image) Engine.hud.frameSlot.image).getWidth(), ((Image) Engine.hud.frameSlot.image).getHeight(), 0,
                        Engine.screenWidth - ((Image) Engine.hud.frameSlot.image).getWidth() >> 1,
                        Engine.screenHeight - ((Image) Engine.hud.frameSlot.image).getHeight() - 2);
                break;
            case 9:
                if (offsetsB[1] != Engine.buttonStates[1]) {
                    textBuffer = loadString(1454).toCharArray();
                    charCount = Renderer.measureText(textBuffer, 0, textBuffer.length);
                }

                Renderer.drawOutlinedText(Engine.loadEntry(0), textBuffer, textBuffer.length, Engine.screenWidth - charCount >> 1, Engine.textY);
                break;
            case 10:
                if (offsetsB[1] != Engine.buttonStates[1]) {
                    textBuffer = loadString(1462).toCharArray();
                    charCount = Renderer.measureText(textBuffer, 0, textBuffer.length);
                }

                Renderer.drawOutlinedText(Engine.loadEntry(0), textBuffer, textBuffer.length, Engine.screenWidth - charCount >> 1, Engine.textY);
                break;
            default:
                break;
        }

        switch (Engine.buttonStates[2]) {
            case 2:
                offsetsA[2] = 5121;  // 0x1401
                break;
            case 3:
                offsetsA[2] = 5124;  // 0x1404
                break;
            case 4:
                offsetsA[2] = 5120;  // 0x1400
                break;
            case 5:
                offsetsA[2] = 5123;  // 0x1403
                break;
            default:
                break;
        }

        for (byte slot = 0; slot < offsetsA.length; ++slot) {
            // A held asset whose id is not in the cache is released and replaced by the new id. An
            // empty slot is simply loaded.
            if (offsetsA[slot] != 0 && Engine.hud.actionTable[slot] != null && AssetCache.findSlot(offsetsA[slot]) == -1) {
                Engine.hud.actionTable[slot] = AssetCache.release(Engine.hud.actionTable[slot].id);
                Engine.hud.actionTable[slot] = AssetCache.loadById(offsetsA[slot], 1);
            } else if (offsetsA[slot] != 0 && Engine.hud.actionTable[slot] == null) {
                Engine.hud.actionTable[slot] = AssetCache.loadById(offsetsA[slot], 1);
            }

            // While idle, the left button blinks by being covered on alternate periods
            if (Engine.idleMillis != 0L && (Engine.hasFlag((byte) 40) || Engine.hasFlag((byte) 20)) && (slot != 0 || !Engine.hasFlag((byte) 20) && !Engine.hasFlag((byte) 40)
                    || Engine.idleMillis <= 0L || (System.currentTimeMillis() - Engine.idleMillis) / Engine.blinkPeriod % 2L != 0L) && slot != 1 && slot != 2) {
                // Only slot 0 can be covered. With idleMillis above zero it is covered when (now -
                // idleMillis) / blinkPeriod is odd. With blinkPeriod 500, 1200 ms gives 2 and the
                // icon is drawn, while 1700 ms gives 3 and it is covered.
                if (slot == 0) {
                    fillPanel(0, Engine.screenHeight - 11, ((Image) Engine.hud.actionTable[slot].image).getWidth(), ((Image) Engine.hud.actionTable[slot].image).getHeight(),
                            (byte) 3, 2);
                }
            } else if (offsetsA[slot] != 0 && Engine.hud.actionTable[slot] != null) {
                // Slot 0 is drawn at the left edge and the others at screenWidth - 17.
                Renderer.drawImage(Engine.hud.actionTable[slot], slot == 0 ? 0 : Engine.screenWidth - 18 + 1, Engine.screenHeight - 11);
            }
        }

        for (byte slot = 0; slot < offsetsB.length; ++slot) {
            // Keeps this call's states for the change checks on the next call.
            offsetsB[slot] = Engine.buttonStates[slot];
        }

        Engine.barDirty = false;
        Renderer.restoreClip();
    }

    // Reads the number of slot images from the data table
    public static void initSlots() {
        Engine.data.seek(7649);
        // The first short at 7649 is the slot count. The ids follow it.
        slotImages = new Asset[slotCount = Engine.data.readShort()];
    }

    // Loads the slot images whose bit is set in the mask and releases the others
    public static void updateSlots(int mask) {
        for (int slot = 0; slot < slotCount; slot++) {
            // A shift distance is taken modulo 32, so the mask can address at most 32 slots.
            if ((mask & 1 << slot) != 0) {
                if (slotImages[slot] == null) {
                    // Entry ids start 2 bytes past the count, so slot 3 reads offset 7657.
                    Engine.data.seek(7649 + (slot << 1) + 2);
                    slotImages[slot] = AssetCache.loadById(Engine.data.readShort(), 10);
                }
            } else if (slotImages[slot] != null) {
                slotImages[slot] = AssetCache.release(slotImages[slot].id);
            }
        }
    }

    public static void releaseSlots() {
        Loader.reset();
        for (int slot = 0; slot < slotCount; slot++) {
            if (slotImages[slot] != null) {
                slotImages[slot] = AssetCache.release(slotImages[slot].id);
            }
        }
    }

    public static void selectSlotsForScreen() {
        switch (Engine.screenState) {
            case -15:
                // Mask 1 keeps slot 0, 48 keeps slots 4 and 5, and 16 keeps slot 4. Other states
                // leave the slots untouched.
                updateSlots(1);
                return;
            case -13:
                updateSlots(48);
                return;
            case -8:
                updateSlots(16);
                break;
            default:
                break;
        }
    }

    public static void drawFrame(int top, int bottom, int footer, int side, byte mode) {
        Graphics graphics;
        (graphics = Renderer.getGraphics()).setColor(0);
        // In this case option 50 blacks only a 10-pixel strip just above the bottom, and otherwise
        // nothing is drawn. The full frame is drawn only in the else branch.
        if (Engine.isFlagChanged() && Engine.hasOption((byte) 49) && !Engine.forceRedraw2) {
            if (Engine.hasOption((byte) 50)) {
                // With side 20 on a 240-wide screen, the strip spans x 21 to 218.
                graphics.fillRect(side + 1, bottom - 11 - 1, Engine.screenWidth - (side + 1 << 1), 10);
                return;
            }
        } else {
            graphics.fillRect(0, 0, Engine.screenWidth, top);
            Decor.fillBar(0, -1, Engine.screenWidth, top + 1);
            drawBorder(0, 0, top - 1, Engine.borderStyle, true, true);
            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            Decor.fillColumn(-1, top + 2, side - 3, bottom - top - 3 - 2);
            fillPanel(0, top + 2, side - 1, bottom - top - 3 - 2, (byte) 11, 7);
            // Limits drawing to the band between top + 1 and bottom - 2 so the side bars stay out
            // of the header and footer.
            graphics.setClip(0, top + 1, Engine.screenWidth, bottom - 2 - top);
            Decor.fillBar(0, top, side - 1, bottom - 2 - top);
            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            Decor.fillColumn(Engine.screenWidth - side + 1, top + 2, side - 3, bottom - top - 3 - 2);
            fillPanel(Engine.screenWidth - side + 1, top + 2, side - 1, bottom - top - 3 - 2, (byte) 11, 7);
            graphics.setClip(0, top + 1, Engine.screenWidth, bottom - 2 - top);
            Decor.fillBar(Engine.screenWidth - side, top, side, bottom - 2 - top);
            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            int width;
            // The image is centred in each side column only when it is narrower than side. With
            // side 30 and width 20 the left copy sits at x 5.
            if (Engine.commandCode != -13 && (width = ((Image) Engine.hud.frameSlot.image).getWidth()) < side) {
                int height = ((Image) Engine.hud.frameSlot.image).getHeight();
                Renderer.drawFrameRegion(Engine.hud.frameSlot, 0, 0, width, height, 0, side - width >> 1, top + (bottom - 2 - top - height >> 1));
                Renderer.drawFrameRegion(Engine.hud.frameSlot, 0, 0, width, height, 0, Engine.screenWidth - side + (side - width >> 1), top + (bottom - 2 - top - height >> 1));
            }
            graphics.setColor(0);
            // The footer starts 2 pixels above bottom to cover the gap left by the side columns.
            graphics.fillRect(0, bottom - 2, Engine.screenWidth, footer + 2);
            graphics.setClip(0, bottom - 2, Engine.screenWidth, footer + 2);
            Decor.fillBar(0, bottom - 2, Engine.screenWidth, footer + 2);
            drawBorder(0, bottom, footer - 1, Engine.borderStyle, true, true);
            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
    }
}
