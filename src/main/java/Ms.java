/*
 * Static helpers for a MIDlet and its lifecycle hooks. Resource files hold a 4-byte header
 * followed by chunks, each prefixed with a 2-byte little-endian length. readChunk or
 * loadResourceChunks pulls chunks out, unpack rebuilds a complete PNG byte array from a compact
 * image chunk, and loadSheet hands that array to Sheet. The rest covers single-record persistence,
 * integer math, random numbers and word wrapping, with the CRC and colour tables built on first
 * use and kept in static fields. startApp creates one GameMenu and starts its thread, then
 * startApp and pauseApp only flip its paused flag.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Ms extends MIDlet {
	/**
	 * Within this class it only serves as the anchor for getClass().getResourceAsStream.
	 */
	public static Object lock = new Object();
	public static Random random = new Random();
	/**
	 * Byte size of the palette data written by the most recent unpack call.
	 */
	public static int dataLength;
	public static int[] crcTable;
	public static byte[] expandTable;
	public GameMenu controller;

	public static final void sleep(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e1) {}
	}

	public static final String resourcePath(String resourceName) {
		return "/".concat(resourceName).concat(".z");
	}

	public static final void fillClip(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/**
	 * Writes the low bytes of val, |words| bytes in all: a positive count is big-endian over
	 * a[off..off+words-1], and a negative count is little-endian starting at a[off]. For example,
	 * words -5 at off 24 puts the lowest byte at 24.
	 */
	public static final void writeLong(byte[] a, int off, int words, long val) {
		int delta;
		if (words > 0) {
			off += words - 1;
			delta = -1;
		} else {
			delta = 1;
			words = -words;
		}
		do {
			a[off] = (byte)(val & 0xFF);
			off += delta;
			val >>>= 8;
		} while (--words > 0);
	}

	/**
	 * A positive count reads that many bytes big-endian forward from off.
	 */
	public static final long readLong(byte[] a, int off, int words) {
		long val = 0;
		int delta;
		if (words > 0) {
			delta = 1;
		} else {
			off += words - 1;
			delta = -1;
			words = -words;
		}
		do {
			val <<= 8;
			val |= 0xFF & a[off];
			off += delta;
		} while (--words > 0);

		return val;
	}

	/**
	 * 读取第index个以2字节小端长度开头的区块
	 * 
	 * @param source 可为资源文件名或字节数组
	 */
	public static final byte[] readChunk(Object source, int index) {
		byte[] a = null;
		try {
			byte[] b = new byte[4];
			InputStream is;
			
			// A missing resource leaves is null, so the next call throws and the method returns
			// null.
			if (source instanceof String) {
				is = lock.getClass().getResourceAsStream((String)source);
			} else {
				is = new ByteArrayInputStream((byte[])source);
			}
			
			// 跳过4字节文件头
			is.skip(4);
			// Incremented so the loop runs index+1 times: index 2 skips two chunks and reads the
			// third.
			index++;
			while (--index >= 0) {
				// 读取2字节的小端区块长度
				is.read(b, 0, 2);
				
				int length = ((b[0] & 0xff)|((b[1] & 0xff) << 8 ));

				if (index > 0) {
					is.skip(length); // 跳过前面的区块
				} else {
					is.read(a = new byte[length]);
				}
			}

			is.close();

		} catch (Exception e) {
		}
		return a;
	}

	public static final byte[][] loadResourceChunks(String fn) {
		try {
			byte[] a[];
			byte[] b = new byte[4];
			InputStream is;
			is = lock.getClass().getResourceAsStream(fn);
			// 第4字节为区块数，各区块以2字节小端长度开头
			is.read(b, 0, 4);

			// The count is a signed byte, so a value above 127 gives a negative size, which throws
			// and returns null.
			a = new byte[b[3]][];

			for (int i = 0; i < a.length; i++) {
				is.read(b, 0, 2);
				is.read(a[i] = new byte[(b[0] & 0xFF) | ((b[1] & 0xFF) << 8)]);
			}

			is.close();

			return a;

		} catch (Exception e) {
			return null;
		}
	}

	public static final String readObfuscatedString(byte[] a) {
		try {
			// Each byte except a[0] is XORed with 'u' in place, so the caller's array is altered.
			// The result is read as a length-prefixed UTF string and reversed.
			int i = a.length;

			while (--i > 0) {
				a[i] ^= 'u';
			}

			String value = new StringBuffer(
					new DataInputStream(new ByteArrayInputStream(a))
							.readUTF()).reverse().toString();
			return value;
		} catch (Exception e) {
			return null;
		}
	}

	public static final String sliceString(String s, int off) {
		// The chars at off+1 and off+2 are used as begin and end indices into s itself.
		return s.substring(s.charAt(off + 1), s.charAt(off + 2));
	}

	public static final int positiveMod(int a, int m) {
		if (a >= 0) {
			return a % m;
		}

		// Example: a=-7, m=3 gives -1, so 3+(-1)=2. a=-6 gives 0, so 3+0 equals m and 0 is
		// returned.
		if ((a = m + (a % m)) != m)
			return a;

		return 0;
	}

	public static final int median(int a, int b, int c) {
		if (a < b) {
			if (b < c) {
				return b;
			}

			if (a < c) {
				return c;
			}

			return a;
		} else {
			if (a < c) {
				return a;
			}

			if (b < c) {
				return c;
			}

			return b;
		}
	}

	/**
	 * Runs 16 Newton steps in all, so large inputs may not fully converge. n=100 goes 50, 26, 14,
	 * 10 and stays 10. Zero and negative n are returned unchanged.
	 */
	public static final long sqrt(long n) {
		long x = n;

		if (n > 0) {
			int i = 4;

			// 每轮4次牛顿迭代
			while (--i >= 0) {
				x = ((x = ((x = ((x = (x + n / x) >> 1) + n / x) >> 1) + n / x) >> 1) + n / x) >> 1;
			}
		}

		return x;
	}

	public static final int nextPositiveInt() {
		return random.nextInt() & Integer.MAX_VALUE;
	}

	/**
	 * n must be positive. Zero throws ArithmeticException.
	 */
	public static final int nextInt(int n) {
		return nextPositiveInt() % n;
	}

	/**
	 * With null data it returns record 1, or null if that is missing. Otherwise it returns data
	 * once it is stored. Any store error yields null.
	 */
	public static final byte[] recordStore(String name, byte[] data) {
		byte[] res = null;
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(name, true);
			try {
				if (data == null) {
					res = rs.getRecord(1);
				} else {
					// Record 1, which a read with null data fetches, is overwritten in place, so
					// a failed write keeps the old data.
					if (rs.getNumRecords() > 0)
						rs.setRecord(1, data, 0, data.length);
					else
						rs.addRecord(data, 0, data.length);
					res = data;
				}
			} catch (RecordStoreException e) {
			}

			rs.closeRecordStore();
		} catch (RecordStoreException e1) {
		}

		return res;
	}

	public static final void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	public static final boolean hasRecords(String recordStoreName) {
		boolean hasRecord = false;
		try {
			// Opens without creating, so a missing store gives false.
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			hasRecord = rs.getNumRecords() > 0;

			rs.closeRecordStore();

		} catch (RecordStoreException e) {
		}

		return hasRecord;
	}

	public static final Sheet loadSheet(Object source, int index) {
		try {
			return new Sheet(Ms.unpack(new ByteArrayInputStream(readChunk(source,
					index))));
		} catch (Exception e) {
			return null;
		}
	}

	public static final Sheet loadSheet(Object source, int index, int columns, int rows) {
		Sheet t = loadSheet(source, index);
		t.setGrid(columns, rows);

		return t;
	}

	// 将压缩的图像数据还原为PNG字节数组
	public static final byte[] unpack(InputStream is) throws Exception {
		DataInputStream dis = new DataInputStream(is); 

		// The low nibble of this byte lowers the image data length, and the byte also masks the
		// palette count below.
		int screenWH = dis.read();
		int scaleWH = dis.readShort();
		// 图像数据长度，需减去头字节低4位给出的偏移
		int subIndex = dis.readShort() - ((screenWH & 0xf) << 4);
		
		int scaleWHCount = dis.read();
		
		int scaleW = dis.readShort();
		
		// The high nibble of the flag byte plus one becomes the IHDR bit-depth byte. Bit 1 marks a
		// palette, and bit 0 marks a transparency chunk.
		int imgLineEntryCount = (scaleWHCount>>4) + 1 ;
		int imgLineDataCount;
		int imgDataCount;
		if ((scaleWHCount & 2) != 0) {
			imgLineDataCount = (scaleWHCount & 1) != 0 ? dis.read() : 0;
			imgDataCount = (dis.read() ^ screenWH) + 1;
		} else {
			imgLineDataCount = 0;
			imgDataCount = 0;
		}
		
		// Size of the palette chunk (12 + 3 bytes per colour) plus, when bit 0 is set, the
		// transparency chunk (12 + count + 1). 41 covers the signature, the 25-byte IHDR and the
		// IDAT header, and 12 covers IEND.
		int v2 = (scaleWHCount&2)!=0?(12+(imgDataCount*3))+((scaleWHCount&1)!=0?(13+imgLineDataCount):0):0;
		byte[] compressedCps = new byte[41 + subIndex + (v2 )+ 12];
		
		int cpsLength = compressedCps.length;
		
		writeLong(compressedCps, 0, 8, 0x89504E470D0A1A0AL); // PNG signature
		writeLong(compressedCps, 8, 8, 0x0000000D49484452L); // "IHDR"
		writeLong(compressedCps, 8+8, 8, ((long) (scaleWH&0x1fff) << 32) + scaleW);
		// Bit depth lands at 24 and (flags & 14) >> 1 at 25. Bytes 26–28 stay zero.
		writeLong(compressedCps, 8+8+8, -(5), (long)(((scaleWHCount&14)<<7) + imgLineEntryCount));
		
		// The IHDR chunk spans bytes 8–32, so the palette chunk starts at 0x21.
		writeCrc(compressedCps, 8, 25); 
		
		writeLong(compressedCps, cpsLength - 12, 4, 0L);
		writeLong(compressedCps, cpsLength - 8,  8, 0x49454E44AE426082L); // "IEND"
		
		// 调色板区块 "PLTE"
		if ((scaleWHCount&2)!=0) {
			dataLength = imgDataCount * 3;
			writeLong(compressedCps, 0x21, 8,
					((long) dataLength << 32) + 0x504c5445);
			
			// If neither format bit is set, the palette bytes are left zero.
			if ((scaleWH & 0x2000) != 0) {
				dis.read(compressedCps, 0x29, dataLength); 
			} else if ((scaleWH & 0x4000) != 0) {
				// 每个颜色用2字节存储，展开为3字节RGB
				byte[] src = new byte[imgDataCount << 1];
				dis.read(src, 0, src.length);
				if (expandTable == null) {
					expandTable = new byte[32];
					for (int i = expandTable.length; --i >= 0;) {
						// Spreads 5 bits to 8: 31 becomes 248+7=255, and 16 becomes 128+4=132.
						expandTable[i] = (byte)((i << 3) + (i >>> 2));
					}
				}
				
				for (int srcIndex = 0, destIndex = 0x29, n = imgDataCount; --n >= 0; destIndex += 3) {
					int v0 = src[srcIndex++];
					
					int v1 = src[srcIndex++];
					
					 compressedCps[destIndex] = expandTable[v0&0x1f];
					 compressedCps[destIndex+1] = expandTable[v1&0x1f];
					 // The third channel takes bits 5–7 of v1 as its low three bits and bits 6–7
					 // of v0 as its top two.
					 int v1Index = (((v1 >> 5) & 0x0007) | ((v0 >> 3) & 0x0018)) & 0x001f;
					 
					 compressedCps[destIndex+2] = expandTable[v1Index];
				}
			}

			writeCrc(compressedCps, 0x21, dataLength + 12);
			
			// 透明度区块 "tRNS"
			if ((scaleWHCount & 1) != 0) {
				// 0x2d is 0x21 plus the 12 bytes of palette length, type and CRC.
				int localIndex = 0x2d + dataLength;
				writeLong(compressedCps, localIndex, 8, ((long) (imgLineDataCount + 1) << 32)  + 0x74524e53);
				int i = localIndex + 8;
				for (int var = imgLineDataCount; --var >= 0;) {
					compressedCps[i++] = -1; 
				}
				
				compressedCps[i] = 0;
				
				writeCrc(compressedCps, localIndex, 13 + imgLineDataCount);
			}
		}

		// 图像数据区块 "IDAT"
		int endIndex;
		// Positioned back from the end so that the IDAT header is followed by subIndex input
		// bytes, ending exactly at IEND. The last 4 of those bytes are the chunk CRC taken from
		// the stream, hence length subIndex-4.
		writeLong(compressedCps, (endIndex = cpsLength - subIndex - 20), 8, ((long) (subIndex - 4) << 32) + 0x49444154);
		
		dis.read(compressedCps, endIndex + 8, subIndex);

		return compressedCps;
	}

	// 计算PNG区块的CRC32并写入区块末尾
	public static final void writeCrc(byte[] a, int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];

			for (int n = 0; n < 256; n++) {
				long c = n;

				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320L ^ (c >>> 1) : (c >>> 1);
				}

				crcTable[n] = (int) c;
			}
		}

		int crc = -1;

		for (int n = off + 4, i = len - 8; --i >= 0;) {
			crc = crcTable[(crc ^ a[n++]) & 0xff] ^ (crc >>> 8);
		}

		writeLong(a, off + len - 4, 4, crc ^ 0xffffffffL);
	}

	public static final String[] wrapText(String[] textLines, Font font, int maxWidth) {
		// Fixed buffer: all lines together must wrap into at most 256 lines.
		String[] wrappedLines = new String[256];
		int index = 0;
		for (int li = 0; li < textLines.length; ++li) {
			final String line = textLines[li];
			int end = line.length() - 1, begin;

			for (begin = 0; begin <= end;) {
				int mark, pos;

				if ((pos = line.indexOf(' ', begin)) == begin) {
					++begin; // skip leading space
					continue;
				} else if (pos > begin) { // put words on the line while fit in maxWidth
					// Extends pos to the farthest space whose prefix fits. With "ab cd ef", if
					// only "ab cd" fits, pos stops at 5, giving "ab cd" and then "ef".
					do {
						if ((mark = line.indexOf(' ', pos + 1)) < 0)
							mark = end;
						if (font.substringWidth(line, begin, mark - begin) > maxWidth)
							break;
						pos = mark;
					} while (mark < end);
				}

				// No space remains, so the rest of the line becomes one piece.
				if (pos < 0)
					pos = end; // last word

				mark = pos + 1 ;
				wrappedLines[index++] = line.substring(begin, mark).trim();

				begin = mark;
			}
		}
		// Trim
		String[] result = new String[index];

		System.arraycopy(wrappedLines, 0, result, 0, index);

		return result;
	}
	
	

	public final void startApp() {
		// Only the first call builds the controller and starts its thread, so later resumes just
		// clear paused.
		if (this.controller == null) {
			this.controller = new GameMenu(this);
			this.controller.thread.start();
		}

		this.controller.paused = false;
	}

	public final void pauseApp() {
		this.controller.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
	}

}
