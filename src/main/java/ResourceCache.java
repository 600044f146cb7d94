/*
 * Caches objects in 600 Slot entries under int keys, building them from numbered .pak files in the
 * JAR. A key below 65536 holds a pack number in bits 10-15 and a record in bits 0-9; larger keys,
 * handled by loadById, can carry a mask record in the high half. Slots 0-199 are hashed home
 * positions and 200-599 a pool from freeSlots, keyed entries from one end and anonymous keys
 * 0xFFFD and 0xFFFE from the other. Each Slot's length counts references, raised on each cache hit
 * and lowered by release. reset must run first, since it creates the Slot objects.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    private static Slot[] entries = new Slot[600];
    private static int[] keys = new int[600];
    /**
     * reset fills entry i with 599 - i, so the anonymous end hands out 599 downward and the keyed
     * end 200 upward.
     */
    private static short[] freeSlots = new short[400];
    private static short freeTop;
    private static short freeLow;
    private static byte loadProgress = 100;
    private static int totalToLoad;
    private static int loadedCount;
    private static Vector loadedQueue = new Vector();
    private static Vector pendingQueue = new Vector();
    private static ByteStream currentStream = null;
    private static int currentStreamKind = -1;

    private static Slot store(Object value, int key) {
        short slotIndex = hashSlot(key);
        // Anonymous keys always go to the pool, as does any key whose home slot is taken.
        if (entries[slotIndex].index != -1 || key == 0xFFFE || key == 0xFFFD) {
            if ((key & 0xFFFF) >= 0xFFFD) {
                slotIndex = freeSlots[freeLow++];
            } else {
                slotIndex = freeSlots[freeTop--];
            }
        }

        entries[slotIndex].index = slotIndex;
        entries[slotIndex].data = value;
        entries[slotIndex].length = 1;
        keys[slotIndex] = key;
        return entries[slotIndex];
    }

    public static final short findSlot(int key) {
        short slotIndex = hashSlot(key);
        // Arrays under 0xFFFE are never looked up; otherwise the home slot is checked, then the
        // pool from 599 down, and -1 means not cached.
        if (key != 0xFFFE) {
            if (keys[slotIndex] == key) {
                return slotIndex;
            }

            for(short scanIndex = 599; scanIndex >= 200; --scanIndex) {
                if (keys[scanIndex] == key) {
                    return scanIndex;
                }
            }
        }

        return -1;
    }

    private static final short hashSlot(int key) {
        // Sums record bits, pack bits and high half modulo 200: pack 1, record 5 (key 1029) hashes
        // to 6.
        return (short)(((key & 1023) + (key >> 10 & 63) + (key >>> 16)) % 200);
    }

    public static final Slot getEntry(int slotIndex) {
        return slotIndex < 600 && slotIndex >= 0 ? entries[slotIndex] : null;
    }

    public static final Slot release(int slotIndex) {
        Slot slotReference;
        if ((slotReference = entries[slotIndex]).data == null) {
            return null;
        } else {
            // An array slot lists child slot indices, written by loadArray; each child is released
            // first.
            if (slotIndex > 200 && keys[slotIndex] == 0xFFFE) {
                int[] slotIds;
                for(int childIndex = (slotIds = (int[])slotReference.data).length - 1; childIndex >= 0; --childIndex) {
                    release(slotIds[childIndex]);
                }
            }

            // length counts references. The slot is freed only when the count reaches zero. Only
            // slots from 200 up go back to the free pool.
            if (--slotReference.length <= 0) {
                int releasedKey = keys[slotIndex] & 0xFFFF;
                keys[slotIndex] = 0xFFFF;
                slotReference.data = null;
                slotReference.index = -1;
                if (slotIndex >= 200) {
                    // Pool slots return to the end they came from; home slots below 200 are only
                    // marked empty.
                    if (releasedKey >= 0xFFFD) {
                        --freeLow;
                        freeSlots[freeLow] = (short)slotIndex;
                    } else {
                        ++freeTop;
                        freeSlots[freeTop] = (short)slotIndex;
                    }
                }
            }

            return null;
        }
    }

    public static final void reset() {
        totalToLoad = 0;
        loadedCount = 0;
        freeTop = 399;
        freeLow = 0;

        short slotIndex;
        for(slotIndex = 599; slotIndex >= 0; --slotIndex) {
            entries[slotIndex] = new Slot();
            keys[slotIndex] = 0xFFFF;
        }

        for(slotIndex = 399; slotIndex >= 0; --slotIndex) {
            freeSlots[slotIndex] = (short)(600 - slotIndex - 1);
        }

        currentStream = null;
        currentStreamKind = -1;
    }

    public static final Slot pollLoaded() {
        Slot slotReference = null;
        if (loadedQueue != null) {
            if (loadedQueue.size() == 0) {
                // Once the queue is empty, it is set to null, and this method returns null until
                // the next loadArray makes a new queue.
                loadedQueue = null;
            } else {
                slotReference = (Slot)loadedQueue.firstElement();
                loadedQueue.removeElementAt(0);
            }
        }

        return slotReference;
    }

    /**
     * Copies ids so the caller's array is untouched and stores the copy as a 0xFFFE array. Each id
     * is loaded with type 126 and overwritten by its slot index, so release can free the whole set
     * through the array, and each slot is queued for pollLoaded.
     */
    public static final Slot loadArray(int[] ids) {
        int[] array = ids;
        ids = new int[ids.length];
        System.arraycopy(array, 0, ids, 0, array.length);
        Slot result = store(ids, 0xFFFE);
        totalToLoad += ids.length;
        if (loadedQueue == null) {
            loadedQueue = new Vector();
        }
        pendingQueue.addElement(result.data);

        // Only this method adds to pendingQueue, so the loop works through the array just queued.
        while(pendingQueue.size() != 0) {
            ids = (int[])pendingQueue.firstElement();
            pendingQueue.removeElementAt(0);
            pendingQueue.ensureCapacity(pendingQueue.size() + ids.length);

            for(int index = 0; index < ids.length; ++index) {
                Slot slotReference = loadById(ids[index], 126);
                ++loadedCount;
                loadedQueue.addElement(slotReference);
                ids[index] = slotReference.index;
                // With 4 ids in the batch, the third load gives 3 * 100 / 4 = 75 percent.
                loadProgress = (byte)(loadedCount * 100 / totalToLoad);
            }
        }

        // A finished batch resets the counters so the next starts from zero.
        if (loadProgress == 100) {
            totalToLoad = 0;
            loadedCount = 0;
        }

        return result;
    }

    /**
     * Loads a named JAR file rather than a pack record and stores it anonymously, so each call
     * makes a new slot that findSlot never returns. Unlisted types return null without storing.
     */
    public static final Slot loadResource(String resourceName, int typeCode) {
        ByteStream stream = new ByteStream(resourceName);
        Slot slotReference;
        switch(typeCode) {
            case 1:
                slotReference = store(Image.createImage(stream.data, stream.start, stream.getLength()), 0xFFFD);
                break;
            case 3:
                slotReference = store(new BitmapFont(stream), 0xFFFD);
                break;
            case 5:
            case 126:
            case 127:
                slotReference = store(stream.toArray(), 0xFFFD);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 125:
                slotReference = store(stream, 0xFFFD);
                break;
            default:
                slotReference = null;
                break;
        }

        return slotReference;
    }

    public static final Slot loadById(int key, int typeCode) {
        Slot slotReference = null;
        Object cachedValue = null;
        // A key with an empty high half is a plain pack key.
        if ((key & -65536) == 0) {
            return loadByKey((short)key, typeCode);
        } else {
            // For 126 and 127 the low half's record is opened and its first byte gives the real
            // type; unless that is 1, the opened stream itself is cached.
            if (typeCode == 127 || typeCode == 126) {
                cachedValue = openPackStream((byte)((key & 0xFFFF) >>> 10), (short)(key & 1023));
                typeCode = ((ByteStream)cachedValue).readByte();
            }

            switch(typeCode) {
                case 1:
                    // The mask bytes, loaded as type 6, are copied into the image record at offset
                    // 41 before decoding; start skips the type byte so subBytes(0, 0) copies the
                    // rest.
                    int rawRef = key & 0xFFFF;
                    int maskRef = key >>> 16;
                    ByteStream imageStream = openPackStream((byte)(rawRef >> 10 & 63), (short)(rawRef & 1023));
                    Slot maskSlot = loadByKey((short)maskRef, 6);
                    byte[] maskBytes = (byte[])maskSlot.data;
                    ++imageStream.start;
                    imageStream.seek(0);
                    byte[] paletteBytes = imageStream.subBytes(0, 0);
                    System.arraycopy(maskBytes, 0, paletteBytes, 41, maskBytes.length);
                    cachedValue = Image.createImage(paletteBytes, 0, paletteBytes.length);
                    release(maskSlot.index);
            }

            if (cachedValue == null) {
                // Other types fall back to loadByKey with the low half only.
                return loadByKey((short)key, typeCode);
            } else {
                short existingIndex;
                // The object is built before the cache is checked; a hit keeps the existing entry
                // and raises its count.
                if ((existingIndex = findSlot(key)) == -1) {
                    slotReference = store(cachedValue, key);
                } else {
                    (slotReference = getEntry(existingIndex)).length++;
                }

                return slotReference;
            }
        }
    }

    public static final Slot loadByKey(short key, int typeCode) {
        Slot slotReference = null;
        Object constructedObject = null;
        short existingIndex;
        if ((existingIndex = findSlot(key)) == -1) {
            short currentKey = key;
            ByteStream stream = null;
            byte packKind = (byte)(currentKey >> 10 & 63);
            short recordId = (short)(currentKey & 1023);
            int descriptorType = typeCode;
            int redirect = 0;
            // The record's first byte is its type and start moves past it. For requests other than
            // 126, type 127 reads as 5; type 9 redirects, its next byte giving the real type and
            // the following short another record in the same pack.
            if (typeCode != 3) {
                stream = openPackStream(packKind, recordId);
                if (typeCode == 126) {
                    descriptorType = stream.readByte();
                    stream.start++;
                    if (descriptorType == 9) {
                        descriptorType = stream.readByte();
                        redirect = 1;
                    }
                } else {
                    descriptorType = stream.readByte();
                    stream.start++;
                    if (descriptorType == 127) {
                        descriptorType = 5;
                    }

                    if (descriptorType == 9) {
                        descriptorType = stream.readByte();
                        redirect = 1;
                    }
                }

                if (redirect != 0) {
                    currentKey = stream.readShort();
                    // openSubStream reads the offset table relative to start, so start returns to
                    // 0 to reach the pack's table.
                    stream.start = 0;
                    stream = openSubStream(stream, (short)(currentKey & 1023));
                    ++stream.start;
                    stream.seek(0);
                }
            }

            switch(descriptorType) {
                case 1:
                    ByteStream imageStream = stream;
                    stream = null;
                    // Position equals start here, just past the type byte, so the image runs from
                    // there to end.
                    constructedObject = Image.createImage(imageStream.data, imageStream.position, imageStream.getLength());
                    break;
                case 2:
                case 9:
                default:
                    constructedObject = null;
                    break;
                case 3:
                    constructedObject = new BitmapFont(stream);
                    break;
                case 4:
                    // The sprite gets the redirected key, but the entry is stored under the
                    // requested one.
                    constructedObject = new Sprite(stream, currentKey);
                    break;
                case 5:
                case 6:
                    constructedObject = stream.toArray();
                    break;
                case 7:
                case 8:
                case 10:
                case 11:
                case 125:
                    constructedObject = new ByteStream(stream, stream.getLength());
                    break;
                case 12:
                    constructedObject = new Tilemap(stream);
                    break;
                case 126:
                    ByteStream dataStream = stream;
                    stream = null;
                    // Keeps the backing array of the whole pack, not only this record.
                    constructedObject = dataStream.data;
            }

            stream = null;
            slotReference = store(constructedObject, key);
        } else {
            (slotReference = getEntry(existingIndex)).length++;
            // Sprites also get retain called on a hit.
            switch(typeCode) {
                case 4:
                    ((Sprite)slotReference.data).retain();
            }
        }

        return slotReference;
    }

    public static final Slot storeObject(Object value) {
        return store(value, 0xFFFD);
    }

    private static final ByteStream openPackStream(byte packKind, short recordId) {
        ByteStream stream;
        // Only one pack stays open; asking for another kind reads that file again, so pack 3 comes
        // from 3.pak.
        if (currentStreamKind == packKind) {
            stream = currentStream;
        } else {
            currentStream = null;
            stream = currentStream = new ByteStream(packKind + ".pak");
            currentStreamKind = packKind;
        }

        return openSubStream(stream, recordId);
    }

    private static ByteStream openSubStream(ByteStream parent, short recordId) {
        // The table holds 4-byte offsets from byte 2: record N starts at entry N and ends at entry
        // N + 1, so record 3 reads bytes 14 and 18. The new window shares the parent's array.
        parent.seek((recordId << 2) + 2);
        int start = parent.readInt();
        int end = parent.readInt();
        return new ByteStream(parent.data, start, end);
    }

    public static final Slot createBlankImage(int width, int height) {
        return store(Image.createImage(width, height), 0xFFFD);
    }
}
