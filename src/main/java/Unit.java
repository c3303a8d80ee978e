/*
 * Holds one unit on a byte grid: position, an eight-way heading, move points, power, and small
 * fields packed into nibbles and bytes. The dx/dy tables define the heading order that
 * directionTo, isHeadingToward and findPath's offsets follow, so their headings can be fed to
 * step. serialize reads or writes one compact layout, with extra fields for type 0 only. findPath
 * floods a caller-supplied grid and returns headings from start to target.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Unit
{
    /**
     * Heading h moves by (dxTable[h], dyTable[h]): 0 is +x, 2 is -y, 4 is -x, 6 is +y, odd values
     * the diagonals between.
     */
    public static byte[] dxTable = {1, 1, 0, -1, -1, -1, 0, 1};
    public static byte[] dyTable = {0, -1, -1, -1, 0, 1, 1, 1};
    public byte type;
    public byte flags;
    public byte power;
    public byte powerMax;
    public byte moves;
    public byte x;
    public byte y;
    public byte group;
    public byte heading;
    public byte extra;
    public byte kind;
    public short counter;
    public byte flags2;
    public short nibbles;
    public int packedBytes;
    public byte tail;
    
    public static final boolean hasExcess(final Unit b) {
        return b != null && b.power > b.powerMax;
    }
    
    /**
     * b 0 picks one of four 4-bit slots in nibbles, any other b one of four byte slots in
     * packedBytes, counted from the low end; nibbles 0x1234 with n 1 gives 3.
     */
    public final int getField(final int n, final byte b) {
        return (b == 0) ? ((this.nibbles >>> (n << 2) & 0xF)) : ((this.packedBytes >>> (n << 3) & 0xFF));
    }
    
    public final void setField(final int n, final byte b, final int n2) {
        if (b == 0) {
            // n2 is ORed in unmasked, so it must fit the slot (0..15 here, 0..255 below) or it
            // spills into higher slots.
            this.nibbles = (short)((this.nibbles & ~(15 << (n << 2))) | n2 << (n << 2));
            return;
        }
        this.packedBytes = ((this.packedBytes & ~(255 << (n << 3))) | n2 << (n << 3));
    }

    public final int getReach() {
        // With kind 1 and counter 5: 4 + 2 + 5 % 3 = 8.
        return 4 + (this.kind << 1) + this.counter % 3;
    }
    
    public final byte computeA() {
        // Takes the byte of the constant at position type, adds the low four bits of counter and
        // kind*7, and passes the sum to Ms.median with 0 and 125; computeB instead subtracts the
        // counter bits and adds kind*9.
        return (byte)Ms.median(0, (int)(7518839019357077566L >>> (this.type << 3) & 0xFFL) + (this.counter & 0xF) + this.kind * 7, 125);
    }
    
    public final byte computeB() {
        return (byte)Ms.median(1, (int)(6937865733224543297L >>> (this.type << 3) & 0xFFL) - (this.counter & 0xF) + this.kind * 9, 125);
    }
    
    public Unit(final int x, final int y, final int group, final int n, final int type) {
        this.x = (byte)x;
        this.y = (byte)y;
        this.group = (byte)group;
        if (n < 0) {
            this.heading = (byte)Ms.nextInt(7);
        }
        else {
            this.heading = (byte)n;
        }
        this.type = (byte)type;
        // computeB runs while counter and kind are still zero, so power depends only on type here.
        this.power = this.computeB();
    }
    
    /**
     * A non-null input stream makes this a read, otherwise a write; both branches must keep the
     * same field order.
     */
    public final void serialize(final DataOutputStream dataOutputStream, final DataInputStream dataInputStream) throws Exception {
        if (dataInputStream != null) {
            // First byte: bit 0 flags, bits 1-3 group, bits 4-7 type + 8; flags keeps only bit 0.
            this.group = (byte)((this.flags = dataInputStream.readByte()) >>> 1 & 0x7);
            // Type 0 is stored as 8, making the byte negative, so & 0xF drops the sign-extended
            // bits.
            this.type = (byte)((this.flags >>> 4 & 0xF) - 8);
            this.flags &= 0x1;
            // Second byte: bits 0-1 flags2, bits 2-4 kind, bits 5-7 heading.
            this.kind = (byte)((this.flags2 = dataInputStream.readByte()) >>> 2 & 0x7);
            this.heading = (byte)(this.flags2 >>> 5 & 0x7);
            this.flags2 &= 0x3;
            this.x = dataInputStream.readByte();
            this.y = dataInputStream.readByte();
            this.powerMax = dataInputStream.readByte();
            if (this.type == 0) {
                this.moves = dataInputStream.readByte();
                this.counter = dataInputStream.readShort();
                this.packedBytes = dataInputStream.readInt();
            }
            this.power = dataInputStream.readByte();
            this.nibbles = dataInputStream.readShort();
            this.tail = dataInputStream.readByte();
            return;
        }
        // Fields are added rather than ORed, so each must fit its bits or it carries into the next
        // field.
        dataOutputStream.writeByte((this.type + 8 << 4) + (this.group << 1) + this.flags);
        dataOutputStream.writeByte((this.heading << 5) + (this.kind << 2) + this.flags2);
        dataOutputStream.writeByte(this.x);
        dataOutputStream.writeByte(this.y);
        dataOutputStream.writeByte(this.powerMax);
        if (this.type == 0) {
            dataOutputStream.writeByte(this.moves);
            dataOutputStream.writeShort(this.counter);
            dataOutputStream.writeInt(this.packedBytes);
        }
        dataOutputStream.writeByte(this.power);
        dataOutputStream.writeShort(this.nibbles);
        dataOutputStream.writeByte(this.tail);
    }

    public final void step(final int heading) {
        // Heading must be 0..7 to index the tables; no bounds are checked.
        this.x += Unit.dxTable[heading];
        this.y += Unit.dyTable[heading];
        this.heading = (byte)heading;
    }
    
    public final boolean spend(final int n) {
        // With too few moves nothing is deducted. For type 0, static state in Game changes on both
        // outcomes.
        if (this.moves < n) {
            if (this.type == 0) {
                Game.outOfMoves = true;
                Game.showMessage((1 << 16) + (Ms.nextInt(3) == 0 ? 35 : 36));
            }
            return false;
        }
        this.moves -= n;
        if (this.type == 0) {
            Game.acted = true;
        }
        return true;
    }
    
    /**
     * Returns -1 for the unit's own cell and 0, 2, 4 or 6 for pure axis offsets; otherwise n5 is
     * the x-axis heading on the target's side and n6 the way to rotate toward its y side.
     */
    public final int directionTo(final int n, final int n2) {
        final int n3 = n - this.x;
        final int n4 = n2 - this.y;
        int n5 = 0;
        int n6 = 1;
        if (n3 > 0) {
            if (n4 > 0) {
                n6 = -1;
            }
            else if (n4 >= 0) {
                return 0;
            }
        }
        else {
            if (n3 >= 0) {
                if (n4 > 0) {
                    return 6;
                }
                if (n4 < 0) {
                    return 2;
                }
                return -1;
            }
            n5 = 4;
            if (n4 <= 0) {
                if (n4 >= 0) {
                    return 4;
                }
                n6 = -1;
            }
        }
        // slope in 16.16 fixed point decides between axis, diagonal and the opposite axis
        final int abs = Math.abs((n4 << 16) / n3);
        if (abs < 27145) {
            return n5;
        }
        if (abs > 158217) {
            return (n5 + (n6 << 1)) & 0x7;
        }
        return (n5 + n6) & 0x7;
    }
    
    // Breadth-first flood fill from the start cell, then walks back from the target along decreasing distances
    public static final byte[] findPath(final byte[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // The grid is n wide; the flood starts at target (n5, n6), marked 1, and wave i writes i
        // into neighbours holding zero or less, while any positive cell stops it. The start is
        // marked -1 so it can be reached. Neighbours are indexed unchecked, so the grid needs a
        // positive border, and the array is left overwritten.
        final int n7 = n3 + n4 * n;
        final int n8 = n5 + n6 * n;
        array[n7] = -1;
        array[n8] = 1;
        final int n9 = 0;
        int[] array2 = new int[128];
        int[] array3 = new int[128];
        int n10 = 1;
        array2[0] = n8;
        // Waves stay below 127 so distances never equal the blocked marker; longer paths give
        // null.
        for (int i = 2; i < 127; ++i) {
            int n11 = 0;
            int n12 = n10;
            while (--n12 >= 0) {
                final int n14 = array2[n12];
                found: {
                    int n13 = n14 - 1;
                    if (array[n13] <= 0) {
                        array3[n11++] = n13;
                        array[n13] = (byte)i;
                        if (n13 == n7) {
                            break found;
                        }
                    }
                    n13 = n14 + 1;
                    if (array[n13] <= 0) {
                        array3[n11++] = n13;
                        array[n13] = (byte)i;
                        if (n13 == n7) {
                            break found;
                        }
                    }
                    n13 = n14 - n;
                    if (array[n13] <= 0) {
                        array3[n11++] = n13;
                        array[n13] = (byte)i;
                        if (n13 == n7) {
                            break found;
                        }
                    }
                    n13 = n14 + n;
                    if (array[n13] <= 0) {
                        array3[n11++] = n13;
                        array[n13] = (byte)i;
                        if (n13 == n7) {
                            break found;
                        }
                    }
                    // Frontiers hold 128 cells; past 124 new cells, another cell's four neighbours
                    // could overflow, so the rest of this frontier goes unexpanded.
                    if (n11 > 124) {
                        break;
                    }
                    continue;
                }
                // From the start, each step takes the neighbour with the smallest positive
                // distance and records its index; array5 follows the dxTable/dyTable order, so
                // each entry is a heading for step.
                int n15 = 0;
                final byte[] array4 = new byte[i];
                final int[] array5 = { 1, -n + 1, -n, -n - 1, -1, n - 1, n, n + 1 };
                int j = n7;
                int k = i;
                while (--k >= 0) {
                    int n16 = -1;
                    int n17 = -1;
                    int n18 = 32767;
                    int n19 = 8;
                    while (--n19 >= 0) {
                        final int n20 = j + array5[n19];
                        final byte b;
                        // diagonal steps are not allowed to cut past a blocked (127) cell
                        if ((b = array[n20]) < n18 && b > 0 && ((n19 & 0x1) == 0x0 || (array[j + array5[n19 - 1]] != 127 && array[j + array5[n19 + 1 & 0x7]] != 127))) {
                            n18 = b;
                            n16 = n20;
                            n17 = n19;
                        }
                    }
                    array4[n15++] = (byte)n17;
                    j = n16;
                    if (n16 == n8) {
                        break;
                    }
                }
                final byte[] array6 = new byte[n15];
                System.arraycopy(array4, 0, array6, 0, n15);
                System.gc();
                return array6;
            }
            // An empty wave means the start cannot be reached.
            if (n11 == 0) {
                return null;
            }
            n10 = n11;
            final int[] array7 = array2;
            array2 = array3;
            array3 = array7;
        }
        return null;
    }

    public Unit() {}
    
    /**
     * True when the offset lies in the sector the heading faces: axis headings cover the 90-degree
     * wedge around their axis, diagonals a whole quadrant, edges included, so the unit's own cell
     * counts for every heading; heading 0 with dx 3, dy -2 is true.
     */
    public final boolean isHeadingToward(final int n, final int n2) {
        final int n3 = n - this.x;
        final int n4 = n2 - this.y;
        final int abs = Math.abs(n3);
        final int abs2 = Math.abs(n4);
        return (this.heading == 0 && n3 >= 0 && abs >= abs2) || (this.heading == 1 && n3 >= 0 && n4 <= 0) || (this.heading == 2 && n4 <= 0 && abs <= abs2) || (this.heading == 3 && n3 <= 0 && n4 <= 0) || (this.heading == 4 && n3 <= 0 && abs >= abs2) || (this.heading == 5 && n3 <= 0 && n4 >= 0) || (this.heading == 6 && n4 >= 0 && abs <= abs2) || (this.heading == 7 && n3 >= 0 && n4 >= 0);
    }
}
