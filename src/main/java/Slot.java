// Slot - 资源槽位，用于资源缓存
public final class Slot {
    /**
     * GameController reads this as a ByteStream when the slot holds a script.
     */
    public Object data;
    public short index = -1;
    public short length;
}
