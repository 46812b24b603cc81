// Stand-in for Minecraft: net.minecraft.nbt.TagParser, reads NBT written as text (SNBT): compounds,
// lists, quoted or bare strings, and numbers with their type suffix (b, s, l, f, d).
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private TagParser() {
    }

    /** Reads one compound at the reader's cursor. */
    public static CompoundTag parseCompoundAsArgument(StringReader reader) throws CommandSyntaxException {
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            reader.skipWhitespace();
            reader.expect(':');
            reader.skipWhitespace();
            tag.put(key, readValue(reader));
            if (!separator(reader)) break;
        }
        reader.expect('}');
        return tag;
    }

    private static Tag readValue(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw new CommandSyntaxException("Expected value", reader.getString(), reader.getCursor());
        if (reader.peek() == '{') return parseCompoundAsArgument(reader);
        // Reads plain lists only. The game also reads typed arrays such as [I; 1, 2], which fail
        // to parse here.
        if (reader.peek() == '[') {
            reader.skip();
            ListTag list = new ListTag();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                list.add(readValue(reader));
                if (!separator(reader)) break;
            }
            reader.expect(']');
            return list;
        }
        // Only a double quote starts a quoted value here, while the game's SNBT also takes
        // single-quoted strings.
        if (reader.peek() == '"') return StringTag.valueOf(reader.readString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected value", reader.getString(), reader.getCursor());
        if (word.equals("true") || word.equals("false")) return ByteTag.valueOf(word.equals("true"));
        try {
            String digits = word.substring(0, word.length() - 1);
            return switch (Character.toLowerCase(word.charAt(word.length() - 1))) {
                case 'b' -> ByteTag.valueOf(Byte.parseByte(digits));
                case 's' -> ShortTag.valueOf(Short.parseShort(digits));
                case 'l' -> LongTag.valueOf(Long.parseLong(digits));
                case 'f' -> FloatTag.valueOf(Float.parseFloat(digits));
                case 'd' -> DoubleTag.valueOf(Double.parseDouble(digits));
                default -> word.contains(".") ? DoubleTag.valueOf(Double.parseDouble(word)) : IntTag.valueOf(Integer.parseInt(word));
            };
        } catch (NumberFormatException e) {
            return StringTag.valueOf(word);
        }
    }

    /** Skips a comma before the next entry; false when none follows (the closing bracket should). */
    private static boolean separator(StringReader reader) {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }
}
