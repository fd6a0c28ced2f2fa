// Stand-in for Minecraft's net.minecraft.nbt.TagParser.
package net.minecraft.nbt;

// Reads SNBT compounds such as {PatrolLeader:0b,LifeTicks:2400,Name:"x",Tags:[{a:1}]}.
// Numbers take the suffixes b, s, L, f, d; a bare number is an int, or a double if it has a point.
public class TagParser {
    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    // Throws IllegalArgumentException on malformed input.
    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos != p.s.length())
            throw p.error("Trailing data");
        return tag;
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at position " + pos + ": " + s);
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
            pos++;
    }

    private void expect(char c) {
        skip();
        if (pos >= s.length() || s.charAt(pos) != c)
            throw error("Expected '" + c + "'");
        pos++;
    }

    private boolean peek(char c) {
        skip();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private CompoundTag compound() {
        CompoundTag tag = new CompoundTag();
        expect('{');
        while (!peek('}')) {
            String key = string();
            expect(':');
            tag.map.put(key, value());
            if (!peek('}'))
                expect(',');
        }
        pos++;
        return tag;
    }

    private ListTag list() {
        ListTag list = new ListTag();
        expect('[');
        while (!peek(']')) {
            if (!(value() instanceof Tag t))
                throw error("Only lists of compounds or lists are supported");
            list.add(t);
            if (!peek(']'))
                expect(',');
        }
        pos++;
        return list;
    }

    private String string() {
        skip();
        if (pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'')) {
            char q = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (pos < s.length() && s.charAt(pos) != q) {
                if (s.charAt(pos) == '\\')
                    pos++;
                sb.append(s.charAt(pos++));
            }
            expect(q);
            return sb.toString();
        }
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_-.+".indexOf(s.charAt(pos)) >= 0))
            pos++;
        if (start == pos)
            throw error("Expected a value");
        return s.substring(start, pos);
    }

    private Object value() {
        if (peek('{'))
            return compound();
        if (peek('['))
            return list();
        if (pos >= s.length())
            throw error("Expected a value");
        boolean quoted = s.charAt(pos) == '"' || s.charAt(pos) == '\'';
        String v = string();
        if (quoted)
            return v;
        if (v.equals("true") || v.equals("false"))
            return (byte) (v.equals("true") ? 1 : 0);
        try {
            char suffix = Character.toLowerCase(v.charAt(v.length() - 1));
            String n = v.substring(0, v.length() - 1);
            switch (suffix) {
                case 'b': return Byte.parseByte(n);
                case 's': return Short.parseShort(n);
                case 'l': return Long.parseLong(n);
                case 'f': return Float.parseFloat(n);
                case 'd': return Double.parseDouble(n);
                default: return v.contains(".") ? (Object) Double.parseDouble(v) : (Object) Integer.parseInt(v);
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }
}
