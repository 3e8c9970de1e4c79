/*
 * Fixed table of thirty symbol sizes, each with a version number, symbol width and height, data
 * width and height, and an error-correction block layout, looked up by exact dimensions. The table
 * is built once when the class loads, and each version computes its total codeword count in its
 * constructor. Versions 1 to 24 are square, and versions 25 to 30 are rectangles that are narrower
 * than they are tall.
 */
package app.symbolinfo;

import com.google.zxing.FormatException;

public final class SymbolVersion {
  private static final SymbolVersion[] VERSIONS = buildVersions();
  
  private final int versionNumber;
  
  private final int symbolWidth;
  
  private final int symbolHeight;
  
  private final int dataWidth;
  
  private final int dataHeight;
  
  private final EcBlocks ecBlocks;
  
  private final int codewordCount;
  
  private SymbolVersion(int versionNumber, int symbolWidth, int symbolHeight, int dataWidth, int dataHeight, EcBlocks ecBlocks) {
    this.versionNumber = versionNumber;
    this.symbolWidth = symbolWidth;
    this.symbolHeight = symbolHeight;
    this.dataWidth = dataWidth;
    this.dataHeight = dataHeight;
    this.ecBlocks = ecBlocks;
    int i = 0;
    int ecCodewords = ecBlocks.getEcCodewordsPerBlock();
    // total codewords: data plus error correction codewords of every block
    for (EcBlock ecBlock : ecBlocks.getBlocks())
      i += ecBlock.getCount() * (ecBlock.getDataCodewords() + ecCodewords); 
    // Example: version 1 has one block of 3 data codewords plus 5 error-correction codewords,
    // giving 1 * (3 + 5) = 8. Version 24 gives 8 * (156 + 62) + 2 * (155 + 62) = 2178.
    this.codewordCount = i;
  }
  
  private static SymbolVersion[] buildVersions() {
    // Arguments are the version, symbol width, symbol height, data width and data height, then the
    // error-correction codewords per block followed by (block count, data codewords per block)
    // pairs; only version 24 has two block groups. Larger symbols reuse smaller data sizes:
    // version 10 is 32 by 32 with 14 by 14 data, the same data size as version 4 in a 16 by 16
    // symbol.
    return new SymbolVersion[] { 
        new SymbolVersion(1, 10, 10, 8, 8, new EcBlocks(5, new EcBlock(1, 3))), new SymbolVersion(2, 12, 12, 10, 10, new EcBlocks(7, new EcBlock(1, 5))), new SymbolVersion(3, 14, 14, 12, 12, new EcBlocks(10, new EcBlock(1, 8))), new SymbolVersion(4, 16, 16, 14, 14, new EcBlocks(12, new EcBlock(1, 12))), new SymbolVersion(5, 18, 18, 16, 16, new EcBlocks(14, new EcBlock(1, 18))), new SymbolVersion(6, 20, 20, 18, 18, new EcBlocks(18, new EcBlock(1, 22))), new SymbolVersion(7, 22, 22, 20, 20, new EcBlocks(20, new EcBlock(1, 30))), new SymbolVersion(8, 24, 24, 22, 22, new EcBlocks(24, new EcBlock(1, 36))), new SymbolVersion(9, 26, 26, 24, 24, new EcBlocks(28, new EcBlock(1, 44))), new SymbolVersion(10, 32, 32, 14, 14, new EcBlocks(36, new EcBlock(1, 62))), 
        new SymbolVersion(11, 36, 36, 16, 16, new EcBlocks(42, new EcBlock(1, 86))), new SymbolVersion(12, 40, 40, 18, 18, new EcBlocks(48, new EcBlock(1, 114))), new SymbolVersion(13, 44, 44, 20, 20, new EcBlocks(56, new EcBlock(1, 144))), new SymbolVersion(14, 48, 48, 22, 22, new EcBlocks(68, new EcBlock(1, 174))), new SymbolVersion(15, 52, 52, 24, 24, new EcBlocks(42, new EcBlock(2, 102))), new SymbolVersion(16, 64, 64, 14, 14, new EcBlocks(56, new EcBlock(2, 140))), new SymbolVersion(17, 72, 72, 16, 16, new EcBlocks(36, new EcBlock(4, 92))), new SymbolVersion(18, 80, 80, 18, 18, new EcBlocks(48, new EcBlock(4, 114))), new SymbolVersion(19, 88, 88, 20, 20, new EcBlocks(56, new EcBlock(4, 144))), new SymbolVersion(20, 96, 96, 22, 22, new EcBlocks(68, new EcBlock(4, 174))), 
        new SymbolVersion(21, 104, 104, 24, 24, new EcBlocks(56, new EcBlock(6, 136))), new SymbolVersion(22, 120, 120, 18, 18, new EcBlocks(68, new EcBlock(6, 175))), new SymbolVersion(23, 132, 132, 20, 20, new EcBlocks(62, new EcBlock(8, 163))), new SymbolVersion(24, 144, 144, 22, 22, new EcBlocks(62, new EcBlock(8, 156), new EcBlock(2, 155))), new SymbolVersion(25, 8, 18, 6, 16, new EcBlocks(7, new EcBlock(1, 5))), new SymbolVersion(26, 8, 32, 6, 14, new EcBlocks(11, new EcBlock(1, 10))), new SymbolVersion(27, 12, 26, 10, 24, new EcBlocks(14, new EcBlock(1, 16))), new SymbolVersion(28, 12, 36, 10, 16, new EcBlocks(18, new EcBlock(1, 22))), new SymbolVersion(29, 16, 36, 14, 16, new EcBlocks(24, new EcBlock(1, 32))), new SymbolVersion(30, 16, 48, 14, 22, new EcBlocks(28, new EcBlock(1, 49))) };
  }
  
  public static SymbolVersion forDimensions(int width, int height) throws FormatException {
    // Odd widths or heights are rejected before the search, since every entry has even dimensions.
    // The linear scan then needs both width and height to match, so 8 by 18 returns version 25
    // while 18 by 8 throws FormatException.
    if ((width & 0x1) != 0 || (height & 0x1) != 0)
      throw FormatException.getFormatInstance();  
    SymbolVersion[] versions = VERSIONS;
    int count = versions.length;
    for (int index = 0; index < count; index++) {
      SymbolVersion symbolVersion = versions[index];
      if (symbolVersion.symbolWidth == width && symbolVersion.symbolHeight == height)
        return symbolVersion; 
    } 
    throw FormatException.getFormatInstance();
  }
  
  public int getDataHeight() {
    return this.dataHeight;
  }
  
  public int getDataWidth() {
    return this.dataWidth;
  }
  
  EcBlocks getEcBlocks() {
    return this.ecBlocks;
  }
  
  public int getSymbolHeight() {
    return this.symbolHeight;
  }
  
  public int getSymbolWidth() {
    return this.symbolWidth;
  }
  
  /**
   * Data plus error-correction codewords over all blocks, fixed at construction.
   */
  public int getCodewordCount() {
    return this.codewordCount;
  }
  
  public int getVersionNumber() {
    return this.versionNumber;
  }
  
  /**
   * Prints only the version number, for example "25" for the 8 by 18 symbol.
   */
  @Override
  public String toString() {
    return String.valueOf(this.versionNumber);
  }
  
  /**
   * A group of count blocks that each carry dataCodewords data codewords; the error-correction
   * count per block comes from the enclosing EcBlocks.
   */
  static final class EcBlock {
    private final int count;
    
    private final int dataCodewords;
    
    int getCount() {
      return this.count;
    }
    
    int getDataCodewords() {
      return this.dataCodewords;
    }
    
    private EcBlock(int count, int dataCodewords) {
      this.count = count;
      this.dataCodewords = dataCodewords;
    }
  }
  
  /**
   * One error-correction codeword count shared by one or two block groups. The two-group
   * constructor serves sizes whose blocks differ in data length, as version 24 does with 8 blocks
   * of 156 and 2 of 155.
   */
  static final class EcBlocks {
    private final int ecCodewordsPerBlock;
    
    private final SymbolVersion.EcBlock[] blocks;
    
    SymbolVersion.EcBlock[] getBlocks() {
      return this.blocks;
    }
    
    int getEcCodewordsPerBlock() {
      return this.ecCodewordsPerBlock;
    }
    
    private EcBlocks(int ecCodewordsPerBlock, SymbolVersion.EcBlock block) {
      this.ecCodewordsPerBlock = ecCodewordsPerBlock;
      this.blocks = new SymbolVersion.EcBlock[] { block };
    }
    
    private EcBlocks(int ecCodewordsPerBlock, SymbolVersion.EcBlock firstBlock, SymbolVersion.EcBlock secondBlock) {
      this.ecCodewordsPerBlock = ecCodewordsPerBlock;
      this.blocks = new SymbolVersion.EcBlock[] { firstBlock, secondBlock };
    }
  }
}
