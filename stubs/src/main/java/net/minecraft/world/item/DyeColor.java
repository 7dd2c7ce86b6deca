// Stand-in for Minecraft's net.minecraft.world.item.DyeColor (not the game's code): the 16 dye colours by id.
// The RGB values are plain approximations of each colour name, not the game's palette.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0, "white", 0xFFFFFF),
    ORANGE(1, "orange", 0xFF8000),
    MAGENTA(2, "magenta", 0xFF00FF),
    LIGHT_BLUE(3, "light_blue", 0x80C0FF),
    YELLOW(4, "yellow", 0xFFFF00),
    LIME(5, "lime", 0x80FF00),
    PINK(6, "pink", 0xFFA0C0),
    GRAY(7, "gray", 0x808080),
    LIGHT_GRAY(8, "light_gray", 0xC0C0C0),
    CYAN(9, "cyan", 0x00A0A0),
    PURPLE(10, "purple", 0x800080),
    BLUE(11, "blue", 0x0000FF),
    BROWN(12, "brown", 0x804000),
    GREEN(13, "green", 0x008000),
    RED(14, "red", 0xFF0000),
    BLACK(15, "black", 0x000000);

    private final int id;
    private final String name;
    private final int rgb;

    DyeColor(int id, String name, int rgb) {
        this.id = id;
        this.name = name;
        this.rgb = rgb;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getSerializedName() { return name; }

    /** ARGB with full alpha. */
    public int getTextureDiffuseColor() { return 0xFF000000 | rgb; }

    /** Unknown ids give WHITE. */
    public static DyeColor byId(int id) {
        for (DyeColor c : values()) if (c.id == id) return c;
        return WHITE;
    }
}
