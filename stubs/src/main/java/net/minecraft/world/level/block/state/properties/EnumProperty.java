// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty (not the game's code): a property over some constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        // Values are kept in the given order without further checks; the game's constructor throws
        // when two values share a serialized name.
        super(name, clazz, List.copyOf(values));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) {
        return create(name, clazz, v -> true);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> values = new ArrayList<>();
        for (T v : clazz.getEnumConstants()) if (filter.test(v)) values.add(v);
        return new EnumProperty<>(name, clazz, values);
    }

    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, Arrays.asList(values));
    }

    @Override public String getName(T value) { return value.getSerializedName(); }
}
