// Stand-in for Minecraft's Items: the vanilla items the mod hands out or checks for.
package net.minecraft.world.item;

/** Each vanilla item keeps the intermediate field name the mod uses; f_42736_ and f_42739_ are the splash and lingering potions. */
public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item f_42406_ = new Item(new Item.Properties());
    public static final Item f_42411_ = new Item(new Item.Properties());
    public static final Item f_42412_ = new Item(new Item.Properties());
    public static final Item f_42415_ = new Item(new Item.Properties());
    public static final Item f_42416_ = new Item(new Item.Properties());
    public static final Item f_42436_ = new Item(new Item.Properties());
    public static final Item f_42502_ = new Item(new Item.Properties());
    public static final Item f_42516_ = new Item(new Item.Properties());
    public static final Item f_42580_ = new Item(new Item.Properties());
    public static final Item f_42614_ = new Item(new Item.Properties().m_41487_(1));
    public static final Item f_42616_ = new Item(new Item.Properties());
    /**
     * A plain Item, so using it throws nothing, unlike Minecraft's splash potion.
     */
    public static final Item f_42736_ = new Item(new Item.Properties().m_41487_(1));
    public static final Item f_42739_ = new Item(new Item.Properties().m_41487_(1));

    private Items() {}
}
