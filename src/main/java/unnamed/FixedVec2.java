/*
 * Holds a mutable 2D vector whose int components are fixed-point, with 1024 standing for 1.0, and
 * does its arithmetic in place on the receiver or on an out parameter. Products of two components
 * are widened to long, shifted right by 10 to return to the 1024 scale, then narrowed back to int.
 * Length, distance and normalisation take a square root from GraphicsUtil of such a shifted
 * squared length. Pooled instances come from ObjectPool slot 4, which pushPool creates with a
 * count and obtain draws from.
 */
package unnamed;

/**
 * A 2D vector with fixed-point components (int x, int y).
 * All values use 1024 = 1.0 precision.
 */
public final class FixedVec2
{
    // -- Pre-allocated constants --
    public static final FixedVec2 ZERO      = new FixedVec2(0, 0);
    public static final FixedVec2 UNIT_X    = new FixedVec2(1024, 0);
    /**
     * Assigned in the static block to the same instance as UNIT_X, (1024, 0).
     */
    public static final FixedVec2 DEFAULT_UNIT;

    public int posX;
    public int posY;

    static
    {
        new FixedVec2(0, 1024);
        DEFAULT_UNIT = UNIT_X;
        new FixedVec2(-1024, 0);
        new FixedVec2(0, -1024);
    }

    // -- Object pool support --
    private static final int POOL_INDEX = 4;

    public static final void pushPool(int count)
    {
        // Passes the runtime class of a freshly built instance, together with count, to the pool
        // at slot POOL_INDEX.
        ObjectPool.createPool(POOL_INDEX, new FixedVec2().getClass(), count);
    }

    public static final FixedVec2 obtain()
    {
        return (FixedVec2) ObjectPool.obtain(POOL_INDEX);
    }

    public static final void release(FixedVec2 v)
    {
        ObjectPool.release(POOL_INDEX);
    }

    // -- Constructors --
    public FixedVec2() { }

    public final String toString()
    {
        return super.toString();
    }

    public FixedVec2(int x, int y)
    {
        setXY(x, y);
    }

    public void setXY(int x, int y)
    {
        posX = x;
        posY = y;
    }

    // -- Copy from int array at offset --
    public void readFrom(int[] arr, int offset)
    {
        // Reads arr[offset] and arr[offset + 1]; the caller's offset is unchanged because the int
        // is passed by value.
        posX = arr[offset++];
        posY = arr[offset];
    }

    // -- Copy from another FixedVec2 --
    public void copyFrom(FixedVec2 other)
    {
        posX = other.posX;
        posY = other.posY;
    }

    // -- Set from raw lookup table (absolute index) --
    public void setFromRaw(int entry, int offset)
    {
        // Takes x and y from consecutive offsets of the same raw entry.
        posX = Lookup.getRawValue(entry, offset++);
        posY = Lookup.getRawValue(entry, offset);
    }

    // -- Set from lookup table (indexed) --
    public void setFromTable(int table, int row, int col)
    {
        // Takes x and y from columns col and col + 1 of the same row.
        posX = Lookup.value(table, row, col++);
        posY = Lookup.value(table, row, col);
    }

    // -- Basic arithmetic --

    public void setDifference(FixedVec2 a, FixedVec2 b)
    {
        posX = a.posX - b.posX;
        posY = a.posY - b.posY;
    }

    public void lerpTowards(FixedVec2 target, int factor)
    {
        // Moves this by factor/1024 of the gap to target; e.g. posX 0, target 2048, factor 512
        // gives 2048 * 512 >> 10 = 1024.
        long dx = target.posX - posX;
        long dy = target.posY - posY;
        posX += (int)(dx * factor >> 10);
        posY += (int)(dy * factor >> 10);
    }

    public void lerp(FixedVec2 a, FixedVec2 b, int t)
    {
        // The end values copy a or b exactly, with no shift rounding; in between, a = (0, 0), b =
        // (4096, 0), t = 256 gives posX 1024.
        if (t == 1024)
        {
            posX = b.posX;
            posY = b.posY;
            return;
        }
        if (t == 0)
        {
            posX = a.posX;
            posY = a.posY;
            return;
        }
        long dx = b.posX - a.posX;
        long dy = b.posY - a.posY;
        posX = a.posX + (int)(dx * t >> 10);
        posY = a.posY + (int)(dy * t >> 10);
    }

    public int dot(FixedVec2 other)
    {
        // The product sum is shifted back to the 1024 scale, so (1024, 0)·(1024, 0) = 1024, i.e.
        // 1.0.
        return (int)(posX * (long)other.posX + posY * (long)other.posY >> 10);
    }

    public int dot(int x, int y)
    {
        return (int)(posX * (long)x + posY * (long)y >> 10);
    }

    public void normalize()
    {
        int ax = posX < 0 ? -posX : posX;
        int ay = posY < 0 ? -posY : posY;
        int maxComp = ax < ay ? ay : ax;
        if (maxComp == 0)
            return;
        // Large components are halved until they are under 2^19, so the squares and the 10-bit
        // shifts below fit an int.
        for (; maxComp >= 1 << 19; maxComp >>= 1)
        {
            posX >>= 1;
            posY >>= 1;
        }
        // Small vectors are scaled up by the integer factor 1024 / maxComp so the square root has
        // enough bits; e.g. (3, 4) has maxComp 4 and preScale 256, giving (768, 1024).
        if (maxComp < 500)
        {
            int preScale = 1024 / maxComp;
            posX *= preScale;
            posY *= preScale;
        }
        // Components stay under 2^19 here, so the products are taken in long before the 10-bit
        // shift; the sum must still fit an int.
        int lenSq = (int)(posX * (long)posX + posY * (long)posY >> 10);
        int len = GraphicsUtil.sqrt(lenSq);
        // Guards the two divisions below against a zero length.
        if (len == 0) len = 1;
        // Components are under 2^19 here, so shifting left by 10 stays under 2^29; dividing by len
        // then leaves the result on the 1024 scale.
        posX <<= 10;
        posX /= len;
        posY <<= 10;
        posY /= len;
    }

    public void add(FixedVec2 other)
    {
        posX += other.posX;
        posY += other.posY;
    }

    public void addScaled(FixedVec2 other, int factor)
    {
        // Adds other times factor/1024; e.g. factor 512 adds half of other.
        posX += (int)(other.posX * (long)factor >> 10);
        posY += (int)(other.posY * (long)factor >> 10);
    }

    public void addXY(int x, int y)
    {
        posX += x;
        posY += y;
    }

    public void subtract(FixedVec2 other)
    {
        posX -= other.posX;
        posY -= other.posY;
    }

    public void subtractXY(int x, int y)
    {
        posX -= x;
        posY -= y;
    }

    public void scale(int factor)
    {
        // E.g. posX 3072 with factor 512 becomes 1536.
        posX = (int)(posX * (long)factor >> 10);
        posY = (int)(posY * (long)factor >> 10);
    }

    public void negate()
    {
        posX = -posX;
        posY = -posY;
    }

    public void shiftRight(int bits)
    {
        // Arithmetic shift rounds toward negative infinity, so -3 >> 1 is -2.
        posX >>= bits;
        posY >>= bits;
    }

    public int length()
    {
        int raw = (int)(posX * (long)posX + posY * (long)posY >> 10);
        return GraphicsUtil.sqrt(raw);
    }

    public void setLength(int targetLen)
    {
        // targetLen << 10 divided by the current length gives a 1024-scaled factor; e.g. length
        // 2048 and target 1024 give 512, halving the vector. A zero-length vector is left as is.
        long currentLen = length();
        if (currentLen == 0 || currentLen == targetLen)
            return;
        scale((int)(((long)targetLen << 10) / currentLen));
    }

    public void clampLength(int maxLen)
    {
        long currentLen = length();
        // Only shrinks: vectors already within maxLen are left unchanged.
        if (currentLen == 0 || currentLen <= maxLen)
            return;
        scale((int)(((long)maxLen << 10) / currentLen));
    }

    public long lengthSquared()
    {
        // Returns the shifted sum as long, whereas distanceSquared narrows it to int.
        return posX * (long)posX + posY * (long)posY >> 10;
    }

    public static int distanceSquared(FixedVec2 a, FixedVec2 b)
    {
        long dx = b.posX - a.posX;
        long dy = b.posY - a.posY;
        return (int)(dx * dx + dy * dy >> 10);
    }

    public static int distance(FixedVec2 a, FixedVec2 b)
    {
        int raw = distanceSquared(a, b);
        return GraphicsUtil.sqrt(raw);
    }

    public boolean sameAs(FixedVec2 other)
    {
        if (other == null) return false;
        if (posX != other.posX) return false;
        if (posY != other.posY) return false;
        return true;
    }

    // -- Rotation --

    public void rotateInto(FixedVec2 out)
    {
        // Treats out as a (cos, sin) pair and writes this rotated by it back into out, leaving
        // this unchanged; e.g. out (0, 1024), this (1024, 512) gives out (-512, 1024).
        long cx = out.posX;
        long sy = out.posY;
        long px = posX;
        long py = posY;
        out.posX = (int)(cx * px - sy * py >> 10);
        out.posY = (int)(cx * py + sy * px >> 10);
    }

    public void rotateAndAdd(FixedVec2 out, FixedVec2 offset)
    {
        rotateInto(out);
        out.add(offset);
    }

    public void rotateOther(FixedVec2 target)
    {
        // Roles swap: this serves as the (cos, sin) pair and receives target rotated by it, while
        // target stays unchanged.
        target.rotateInto(this);
    }

    public void rotateInverseInto(FixedVec2 out)
    {
        long cx = out.posX;
        long sy = out.posY;
        long px = posX;
        long py = posY;
        // Rotates by the opposite angle; e.g. out (0, 1024), this (1024, 512) gives out (512,
        // -1024).
        out.posX = (int)(cx * px + sy * py >> 10);
        out.posY = (int)(cx * py - sy * px >> 10);
    }

    // -- Angle conversion --

    public void setAngle(int angle)
    {
        posX = GraphicsUtil.cos(angle);
        posY = GraphicsUtil.sin(angle);
    }

    public void setTransformed(int mode, FixedVec2 out)
    {
        // Mode 0 copies, mode 1 copies and turns a quarter; any other mode leaves out untouched.
        switch (mode)
        {
            case 0:
                out.copyFrom(this);
                break;
            case 1:
                out.copyFrom(this);
                out.perpendicular();
                break;
        }
    }

    // (x, y) -> (y, -x)
    public void perpendicular()
    {
        // The old y is kept because posY is overwritten first; e.g. (1024, 0) becomes (0, -1024).
        int oldY = posY;
        posY = -posX;
        posX = oldY;
    }
}
