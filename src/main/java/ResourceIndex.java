// ResourceIndex - MapScene 载入的地图图层资源键（类型 7）
public final class ResourceIndex {
    // 0-6 background map of modes 0-6, 7 mode-0 overlay strip, 8-10 maps named by the kind-2 records at 2891, 11-22 strip layers 11 + (stage - 1) * 3 + step of stages 1-4 (stage 0 uses stage 1's)
    public static short[] ids = {
        15360, 15361, 15362, 15363, 15364, 15365, 15366, 15367, 15368, 15369, 15370, 15371,
        15372, 15373, 15374, 15375, 15376, 15377, 15378, 15379, 15380, 15381, 15382
    };
}
