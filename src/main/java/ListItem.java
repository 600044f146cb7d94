// ListItem - 界面部件，置 forceRedraw 后重绘
public final class ListItem {
    public boolean forceRedraw;
}
