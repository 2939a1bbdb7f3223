package lit.reader;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the directory of a CHM archive and extracts its entries, whether they
 * are stored compressed or uncompressed.
 */
public final class CompressedArchive {
  public static final String ContentPath = "::DataSpace/Storage/MSCompressed/Content";
  public static final String SpanInfoPath = "::DataSpace/Storage/MSCompressed/SpanInfo";
  public static final String ResetTablePath =
      "::DataSpace/Storage/MSCompressed/Transform"
          + "/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
  public static final String ControlDataPath = "::DataSpace/Storage/MSCompressed/ControlData";
  public ArchiveHeader header;
  public SectionHeader sectionHeader;
  public ArrayList<ChmResource> dirEntries;
  public ArrayList<ChmResource> fileEntries;
  public ChmResource resetTableEntry;
  public ChmResource contentEntry;
  public ChmResource spanInfoEntry;
  public ChmResource controlDataEntry;
  public String extractDir;
  public ChmResource rootEntry;
  public boolean opened;
  public boolean aborted;
  public String title;
  public String baseDir;
  public String archivePath;
  public byte[] blockBuffer;
  public TransformReader transform;
  public SpanTable spanTable;
  public BlockCache blockCache;
  public RandomAccessFile archiveFile;
  public boolean insideAttribute;

  private String readSystemName() throws IOException {
    int nFile = fileEntries.size();
    for (int i = 0; i < nFile; i++) {
      ChmResource fileEntry = fileEntries.get(i);
      if (fileEntry.path.equals("/#SYSTEM")) {
        archiveFile.seek(header.dataOffset + fileEntry.offset);
        byte[] buf;
        buf = new byte[fileEntry.length];
        archiveFile.read(buf);
        int idx = 0;
        int len = buf.length;
        while (len > 0) {
          int code = PathUtil.readShort(buf, idx);
          idx += 2;
          int l = PathUtil.readShort(buf, idx);
          idx += 2;
          if (code == 2 && l < 1024 && l > 0) {
            return new String(buf, idx, l, getHeaderValue()).trim();
          }
          idx += l;
          len -= l + 4;
        }
      }
    }
    return null;
  }

  /**
   * Find the entry matching the given pathname.
   *
   * @param pathname pathname to look for.
   * @return entry entry.
   */
  public ChmResource findEntry(String pathname) {
    for (int i = 0; i < fileEntries.size(); i++) {
      ChmResource fileEntry = fileEntries.get(i);
      if (fileEntry.isFile() && fileEntry.matches(pathname)) {
        return fileEntry;
      }
    }
    for (int i = 0; i < dirEntries.size(); i++) {
      ChmResource dirEntry = dirEntries.get(i);
      if (dirEntry.isFile() && dirEntry.matches(pathname)) {
        return dirEntry;
      }
    }
    return null;
  }

  /**
   * Initialize the archive.
   * @param archivepath the archive to work on.
   * @param basedir the base directory to extract to.
   */
  public void initialize(String archivepath, String basedir) {
    archivePath = archivepath;
    baseDir = basedir;
    if (dirEntries == null) {
      dirEntries = new ArrayList<ChmResource>();
    } else {
      dirEntries.clear();
    }
    if (fileEntries == null) {
      fileEntries = new ArrayList<ChmResource>();
    } else {
      fileEntries.clear();
    }
    if (header == null) {
      header = new ArchiveHeader();
    }
    if (sectionHeader == null) {
      sectionHeader = new SectionHeader();
    }
    if (transform == null) {
      transform = new TransformReader();
    }
    if (spanTable == null) {
      spanTable = new SpanTable();
    }
    if (blockCache == null) {
      blockCache = new BlockCache();
    }
    if (baseDir.length() <= 0) {
      baseDir = "/";
    } else if (baseDir.charAt(baseDir.length() - 1) != '/') {
      baseDir = baseDir + "/";
    }
    rootEntry = null;
    extractDir = baseDir + hashArchivePath();
    aborted = false;
    opened = false;
  }

  /**
   * Check if the archive is open.
   * @return true if archive is open.
   */
  public boolean isOpen() {
    return opened;
  }

  /**
   * Check if the archive is marked for abortion.
   * @return true if archive is marked for abortion.
   */
  public boolean isAborted() {
    return aborted;
  }

  /**
   * Parse the archive.
   * @param createdirs if set, directories for directory entries are created
   *                   under the extract dir.
   * @return true if successful.
   * @throws IOException if an I/O error occurs.
   */
  public boolean parseArchive(boolean createdirs) throws IOException {
    ChmResource entry;
    String tmpPath;
    byte[] buf = null;

    close();
    archiveFile = new RandomAccessFile(archivePath, "r");
    if (!header.read(archiveFile)) {
      return false;
    }
    archiveFile.seek(header.directoryOffset);
    if (!sectionHeader.read(archiveFile)) {
      return false;
    }
    BlockHeader bh = new BlockHeader();
    int offset = 0;
    byte[] sig = new byte[4];
    // buffer is reused for every directory listing block
    buf = new byte[sectionHeader.blockSize - 20];
    for (int i = 0; i < sectionHeader.blockCount && !aborted; i++) {
      // only blocks with the PMGL signature hold a directory listing
      archiveFile.read(sig, 0, 4);
      if (sig[0] != (byte) 0x50
          || sig[1] != (byte) 0x4D
          || sig[2] != (byte) 0x47
          || sig[3] != (byte) 0x4c) {
        archiveFile.skipBytes(sectionHeader.blockSize - 4);
        continue;
      }
      // now try to parse the block
      if (!bh.read(archiveFile)) {
        return false;
      }
      archiveFile.read(buf, 0, buf.length);
      // parse the listing
      offset = 0;
      while (!aborted && offset < sectionHeader.blockSize - bh.freeSpace - 20) {
        entry = new ChmResource();
        offset = entry.parse(buf, offset, header.encoding);
        // directly add all the entries we're interested in
        if (entry.path.equals(SpanInfoPath)) {
          spanInfoEntry = entry;
        } else if (entry.path.equals(ResetTablePath)) {
          resetTableEntry = entry;
        } else if (entry.path.equals(ContentPath)) {
          contentEntry = entry;
        } else if (entry.path.equals(ControlDataPath)) {
          controlDataEntry = entry;
        } else if (entry.isChapter()) {
          dirEntries.add(entry);
        } else {
          if (entry.isRoot()) {
            rootEntry = entry;
          }
          fileEntries.add(entry);
        }
        // create the directory of a directory entry when asked to
        if (createdirs && entry.isDirectory()) {
          tmpPath = extractDir + entry.path;
          File tmpdir = new File(tmpPath);
          if (isWithinExtractDir(tmpPath) && !tmpdir.exists()) {
            tmpdir.mkdirs();
          }
        }
      }
    }
    // read title
    title = readSystemName();
    if (title != null) {
      title = title.trim();
    }
    // read reset table
    archiveFile.seek(header.dataOffset + resetTableEntry.offset);
    if (!spanTable.read(archiveFile, resetTableEntry.length)) {
      return false;
    }
    // read control data
    archiveFile.seek(header.dataOffset + controlDataEntry.offset);
    if (!transform.read(archiveFile)) {
      return false;
    }
    blockCache.setWindowSize(transform.getWindowSize());
    opened = true;
    return true;
  }

  /**
   * Close the archive.
   * 
   * @throws IOException if I/O error occurs.
   */
  public void close() throws IOException {
    if (archiveFile != null) {
      archiveFile.close();
    }
    opened = false;
  }

  /**
   * Extract fileEntry and write it to output stream.
   * @param os output stream.
   * @param fileEntry file entry to extract.
   * @return true if successful.
   * @throws IOException if I/O error occurs.
   */
  public boolean writeEntry(final OutputStream os,
                            final ChmResource fileEntry)
      throws IOException {
    return writeEntryData(os, fileEntry);
  }

  /**
   * Extract file entries.
   * @return true if successful.
   * @throws IOException if I/O error occurs.
   */
  public boolean extractFileEntries() throws IOException {
    BufferedOutputStream bufos;
    OutputStream os;
    ChmResource fileEntry;
    for (int i = 0; i < fileEntries.size(); i++) {
      fileEntry = fileEntries.get(i);
      if (fileEntry.isFile()) {
        String target = resolvePath(fileEntry.path);
        if (!isWithinExtractDir(target)) {
          continue;
        }
        os = new FileOutputStream(target);
        bufos = new BufferedOutputStream(os);
        writeEntryData(bufos, fileEntry);
        os.close();
      }
    }
    return true;
  }

  /**
   * Extract directory entries.
   * @return true if successful.
   * @throws IOException if I/O error occurs.
   */
  public boolean extractDirEntries() throws IOException {
    BufferedOutputStream bufos;
    OutputStream os;
    ChmResource dirEntry;
    for (int i = 0; i < dirEntries.size(); i++) {
      dirEntry = dirEntries.get(i);
      if (dirEntry.isFile()) {
        String target = resolvePath(dirEntry.path);
        if (!isWithinExtractDir(target)) {
          continue;
        }
        os = new FileOutputStream(target);
        bufos = new BufferedOutputStream(os);
        writeEntryData(bufos, dirEntry);
        os.close();
      }
    }
    return true;
  }

  /**
   * Abort the archive.
   */
  public void abort() {
    aborted = true;
  }

  /**
   * Writes the first entry whose path is contained in the given pathname.
   *
   * @param os output stream.
   * @param pathname pathname of entry.
   * @return true if successful.
   * @throws IOException if I/O error occurs.
   */
  public boolean writeEntryByPath(OutputStream os, String pathname)
      throws IOException {
    ChmResource fileEntry;
    for (int i = 0; i < fileEntries.size(); i++) {
      fileEntry = fileEntries.get(i);
      if (fileEntry.isFile() && pathname.indexOf(fileEntry.path) != -1) {
        return writeEntryData(os, fileEntry);
      }
    }
    for (int i = 0; i < dirEntries.size(); i++) {
      fileEntry = dirEntries.get(i);
      if (pathname.indexOf(fileEntry.path) != -1) {
        return writeEntryData(os, fileEntry);
      }
    }
    Logger2.getInstance().log(1, "", "getFile",
                            "Not found file path:" + pathname);
    return false;
  }

  /**
   * Extract root entry.
   * If pathname is null a system generated filename will be used.
   * @param pathname pathname to extract.
   * @return true if successful.
   * @throws IOException if I/O error occurs.
   */
  public boolean extractRootEntry(String pathname) throws IOException {
    BufferedOutputStream bufos;
    OutputStream os;
    if (rootEntry == null) {
      return false;
    }
    if (pathname == null) {
      pathname = resolvePath(rootEntry.path);
      if (!isWithinExtractDir(pathname)) {
        return false;
      }
    }
    File tmpfile = new File(pathname);
    if (tmpfile.exists()) {
      return true;
    }
    tmpfile = new File(PathUtil.getParent(pathname));
    if (!tmpfile.exists()) {
      tmpfile.mkdirs();
    }
    if (!tmpfile.exists()) {
      return false;
    }
    os = new FileOutputStream(pathname);
    bufos = new BufferedOutputStream(os);
    boolean ret = writeEntryFiltered(bufos, rootEntry);
    os.close();
    return ret;
  }

  /**
   * Fills array with chapter items for the entries of dirEntries.
   * @param r output array of ChapterItem objects.
   * @return number of items.
   */
  public int listRootChapters(ArrayList<ChapterItem> r) {
    String tmpPath;

    r.clear();
    for (int i = 0; i < dirEntries.size() && !aborted; i++) {
      ChmResource rs = dirEntries.get(i);
      if (rs != null && rs.path != null) {
        rs.path.lastIndexOf('/');
        tmpPath = rs.getName();
        if (tmpPath != null && tmpPath.length() > 0) {
          r.add(new ChapterNode(tmpPath, rs.path, false));
        }
      }
    }
    return r.size();
  }

  /**
   * Fills array with list of children of given parent.
   * @param r output array of ChapterItem objects.
   * @param parentPath parent path.
   * @return number of children.
   */
  public int listChildren(ArrayList<ChapterItem> r, String parentPath) {
    int idx;
    int slen;
    int firstIdx;
    int slashCount1;
    int slashCount2;
    String childName;
    r.clear();
    if (parentPath == null) {
      return r.size();
    }
    slen = parentPath.length();
    if (slen > 0 && parentPath.charAt(slen - 1) != '/') {
      parentPath = parentPath + "/";
      slen++;
    }
    if (!parentPath.equals("/")) {
      r.add(ChapterNode.PARENT);
    }
    if (parentPath.length() > 0 && parentPath.charAt(0) != '/') {
      parentPath = "/" + parentPath;
      slen++;
    }

    ChmResource fileEntry;
    for (int i = 0; i < fileEntries.size() && !aborted; i++) {
      fileEntry = fileEntries.get(i);
      if (fileEntry != null && fileEntry.path != null) {
        idx = fileEntry.path.indexOf(parentPath);
        if (idx >= 0
            && idx <= 1
            && (idx != 1 || fileEntry.path.charAt(0) == '/')) {
          childName = fileEntry.path.substring(idx + slen);
          childName.trim();
          if (childName.length() >= 1) {
            if (fileEntry.isDirectory() || !fileEntry.isSpecial()) {
              firstIdx = childName.indexOf('/');
              slashCount1 = childName.lastIndexOf('/');
              slashCount2 = slashCount1;
              if (firstIdx == slashCount2) {
                if (-1 != slashCount2) {
                  if (slashCount2 < childName.length() - 1) {
                    childName = childName.substring(slashCount2);
                  } else {
                    childName = childName.substring(0, slashCount2);
                  }
                }
                if (childName.length() > 0) {
                  r.add(new ChapterNode(childName, fileEntry.path,
                                        fileEntry.isDirectory()));
                }
              }
            }
          }
        }
      }
    }
    ChmResource dirEntry;
    for (int i = 0; i < dirEntries.size() && !aborted; i++) {
      dirEntry = dirEntries.get(i);
      if (dirEntry != null && dirEntry.path != null) {
        idx = dirEntry.path.indexOf(parentPath);
        if (idx >= 0
            && idx <= 1
            && (idx != 1 || dirEntry.path.charAt(0) == '/')) {
          if (dirEntry.isChapter()) {
            r.add(new ChapterNode(dirEntry.getName(), dirEntry.path, false));
          }
        }
      }
    }
    return r.size();
  }

  /**
   * Reads the entry with the given path.
   *
   * @param pathname  a path to extract.
   * @return byte array with the contents.
   */
  public byte[][] readEntryByPath(String pathname) {
    ChmResource fileEntry;
    for (int i = 0; i < fileEntries.size(); i++) {
      fileEntry = fileEntries.get(i);
      if (pathname.equals(fileEntry.path) && fileEntry.isFile()) {
        return readEntryChunks(fileEntry);
      }
    }
    for (int i = 0; i < dirEntries.size(); i++) {
      fileEntry = dirEntries.get(i);
      if (pathname.equals(fileEntry.path) && fileEntry.isFile()) {
        return readEntryChunks(fileEntry);
      }
    }
    Logger2.getInstance().log(1, "", "getFile",
                            "Not found file path:" + pathname);
    return null;
  }

  /**
   * Extracts entry to a byte array.
   *
   * @param fileEntry  the entry to extract.
   * @return byte array with the contents.
   */
  public byte[][] readEntry(ChmResource fileEntry) {
    return readEntryChunks(fileEntry);
  }

  /**
   * Get root entry.
   *
   * @return root entry.
   */
  public ChmResource getRootEntry() {
    return rootEntry;
  }

  /**
   * Get path to root entry.
   *
   * @return extractDir + rootEntry.path.
   */
  public String getRootEntryPath() {
    return extractDir + '/' + rootEntry.path;
  }

  /**
   * Resolves pathname against the extract directory.
   *
   * @param pathname pathname to resolve.
   * @return extract dir + pathname.
   */
  public String resolvePath(String pathname) {
    String tmpPath;
    if (pathname != null && pathname.length() > 0 && pathname.charAt(0) != '/') {
      tmpPath = extractDir + "/" + pathname;
    } else {
      tmpPath = extractDir + pathname;
    }
    return tmpPath;
  }

  private boolean isWithinExtractDir(String path) throws IOException {
    String base = new File(extractDir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }

  /**
   * Get extract dir.
   * @return extract dir.
   */
  public String getExtractDir() {
    return extractDir;
  }

  /**
   * Get header value.
   * @return header value.
   */
  public String getHeaderValue() {
    return header.encoding;
  }

  /**
   * Get extract dir length.
   * @return extract dir length.
   */
  public int getExtractDirLength() {
    return extractDir.length();
  }

  /**
   * Get the prefix of an entry's address when it is read from the extract dir.
   * @return extract dir and '/'.
   */
  public String getUrlPrefix() {
    return extractDir + "/";
  }

  /**
   * Get url prefix length.
   * @return url prefix length.
   */
  public int getUrlPrefixLength() {
    return getUrlPrefix().length();
  }

  /**
   * Get archive path.
   * @return archive path.
   */
  public String getArchivePath() {
    return archivePath;
  }

  /**
   * Hash archive path.
   *
   * @return hash of the archive path as a string.
   */
  public String hashArchivePath() {
    String fname = new String("");
    if (archivePath != null) {
      try {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(archivePath.getBytes());
        byte[] digest = digester.digest();
        StringBuilder buf = new StringBuilder(2 * digest.length);
        for (int i = 0; i < digest.length; i++) {
          buf.append(String.format("%02x", digest[i]));
        }
        fname = buf.toString();
      } catch (NoSuchAlgorithmException ex) {
        fname = new String("");
      }
    }
    return fname;
  }

  /**
   * Try find the title.
   *
   * @return title of the chm file.
   */
  public String findTitle() {
    String t;
    if (title != null) {
      return title;
    }
    for (int i = 0; i < dirEntries.size(); i++) {
      ChmResource rs = dirEntries.get(i);
      if (rs.path == null) {
        continue;
      }
      t = rs.path;
      if (t.length() <= 0) {
        continue;
      }
      t = t.trim();
      if (t.length() > 0 && !t.equals("/")) {
        return t;
      }
    }
    return null;
  }

  // reads an entry as chunks, one chunk per decompressed block
  public byte[][] readEntryChunks(ChmResource fileEntry) {
    byte[][] block;
    if (fileEntry.section == 0) {
      block = new byte[1][];
      block[0] = new byte[fileEntry.length];
      try {
        archiveFile.seek(header.dataOffset + fileEntry.offset);
        archiveFile.read(block[0], 0, fileEntry.length);
      } catch (IOException ex) {
        Logger2.getInstance().log(1, "", "getObject",
                                ex.getLocalizedMessage());
        return null;
      }
    } else {
      int offsetBlock = (int) (fileEntry.offset / spanTable.blockLength);
      int endBlock = (int) ((fileEntry.offset + fileEntry.length) /
                              spanTable.blockLength);
      int byteOffset = (int) (fileEntry.offset % spanTable.blockLength);
      int endOffset = (int) ((fileEntry.offset + fileEntry.length) %
                             spanTable.blockLength);
      int curBlock = offsetBlock - (offsetBlock % transform.resetInterval);
      block = new byte[(endBlock - offsetBlock) + 1][];
      int i = 0;
      if (offsetBlock == blockCache.getCurrentBlock()) {
        int n = endOffset - byteOffset;
        if (offsetBlock != endBlock) {
          n = (int) (spanTable.blockLength - byteOffset);
        }
        block[0] = new byte[n];
        System.arraycopy(blockCache.buffer, byteOffset, block[0], 0, n);
        i = 1;
      } else if (offsetBlock != blockCache.getCurrentBlock() + 1) {
        blockCache.reset(curBlock);
        for (; curBlock < offsetBlock; curBlock++) {
          byte[] curBuffer = blockCache.buffer;
          loadBlock(curBlock);
          if (!blockCache.decompress(curBlock, blockBuffer,
                                  (int) spanTable.blockLength)) {
            return null;
          }
        }
      }
      for (curBlock = offsetBlock + i;
           curBlock <= endBlock;
           curBlock++, i++) {
        if (curBlock % transform.resetInterval == 0) {
          blockCache.reset(curBlock);
        }
        byte[] curBuffer = blockCache.buffer;
        loadBlock(curBlock);
        if (!blockCache.decompress(curBlock, blockBuffer,
                                (int) spanTable.blockLength)) {
          return null;
        }
        if (curBlock == offsetBlock) {
          int n = endOffset - byteOffset;
          if (offsetBlock != endBlock) {
            n = (int) (spanTable.blockLength - byteOffset);
          }
          block[i] = new byte[n];
          System.arraycopy(blockCache.buffer, byteOffset, block[i], 0, n);
        } else if (curBlock == endBlock) {
          block[i] = new byte[endOffset];
          System.arraycopy(blockCache.buffer, 0, block[i], 0, endOffset);
        } else {
          block[i] = blockCache.buffer;
        }
      }
    }
    return block;
  }

  /**
   * Check if the archive is open for given pathname.
   * @param archivepath the pathname of the archive to check
   * @return true if the archive is open for the given pathname
   */
  public boolean isOpenFor(String archivepath) {
    return opened && archivePath.equals(archivepath);
  }

  /**
   * Check if root entry.
   * 
   * @return true if root entry is found, otherwise it is false.
   */
  public boolean hasRootEntry() {
    return (rootEntry != null);
  }

  public void loadBlock(int blockIndex) {
    // compressed size of the block; the last block ends with the content
    long size = 0;
    if (blockIndex < spanTable.blockOffsets.length - 1) {
      size = spanTable.blockOffsets[blockIndex + 1]
          - spanTable.blockOffsets[blockIndex];
    } else {
      size = contentEntry.length
          - spanTable.blockOffsets[blockIndex];
    }
    if (blockBuffer == null || blockBuffer.length < size) {
      blockBuffer = new byte[(int) size];
    }
    try {
      archiveFile.seek(header.dataOffset + contentEntry.offset
                         + spanTable.blockOffsets[blockIndex]);
      int n = archiveFile.read(blockBuffer, 0, (int) size);
      if (n > 0 && n < blockBuffer.length) {
        Arrays.fill(blockBuffer, n, blockBuffer.length, (byte) 0);
      }
    } catch (IOException ex) {
    }
  }

  /**
   * If the file is compressed the chunks are filtered.
   *
   * @param os        output stream.
   * @param fileEntry entry
   * @return success
   * @throws IOException if I/O error occurs.
   */
  public boolean writeEntryFiltered(OutputStream os, ChmResource fileEntry)
      throws IOException {
    byte[] data;
    insideAttribute = true;
    if (fileEntry.section == 0) {
      data = new byte[fileEntry.length];
      archiveFile.seek(header.dataOffset + fileEntry.offset);
      archiveFile.read(data, 0, fileEntry.length);
      os.write(data);
      os.flush();
      return true;
    } else {
      int offsetBlock = (int) (fileEntry.offset / spanTable.blockLength);
      int endBlock = (int) ((fileEntry.offset + fileEntry.length) /
                              spanTable.blockLength);
      int byteOffset = (int) (fileEntry.offset % spanTable.blockLength);
      int endOffset = (int) ((fileEntry.offset + fileEntry.length) %
                             spanTable.blockLength);
      int curBlock = offsetBlock - (offsetBlock % transform.resetInterval);
      boolean third = false;
      int i = 0;
      if (offsetBlock == blockCache.getCurrentBlock()) {
        int n = endOffset - byteOffset;
        if (offsetBlock != endBlock) {
          n = (int) (spanTable.blockLength - byteOffset);
        }
        third = filterBlock(os, blockCache.getBuffer(), byteOffset, n,
                            third);
        i = 1;
      } else if (offsetBlock != blockCache.getCurrentBlock() + 1) {
        blockCache.reset(curBlock);
        for (; curBlock < offsetBlock; curBlock++) {
          loadBlock(curBlock);
          if (!blockCache.decompress(curBlock, blockBuffer,
                                  (int) spanTable.blockLength)) {
            return false;
          }
        }
      }
      for (curBlock = offsetBlock + i;
           curBlock <= endBlock;
           curBlock++, i++) {
        if (curBlock % transform.resetInterval == 0) {
          blockCache.reset(curBlock);
        }
        loadBlock(curBlock);
        if (!blockCache.decompress(curBlock, blockBuffer,
                                (int) spanTable.blockLength)) {
          return false;
        }
        if (curBlock == offsetBlock) {
          int n = endOffset - byteOffset;
          if (offsetBlock != endBlock) {
            n = (int) (spanTable.blockLength - byteOffset);
          }
          third = filterBlock(os, blockCache.getBuffer(), byteOffset,
                              n, third);
        } else if (curBlock == endBlock) {
          third = filterBlock(os, blockCache.getBuffer(), 0,
                              endOffset, third);
        } else {
          third = filterBlock(os, blockCache.getBuffer(), 0,
                              blockCache.getBuffer().length, third);
        }
      }
    }
    os.flush();
    return true;
  }

  /**
   * Copies a range of data to the stream, inserting a newline after each
   * '>' that is not already followed by a line break while the quote state
   * flag is set. Each '"' toggles that flag.
   *
   * @param os           output stream.
   * @param filteredOS   data to write.
   * @param offset       offset in the data
   * @param length       length of data
   * @param attrSwitched whether the previous block ended with '>'
   * @return true if this block ends with '>' (for an empty range, attrSwitched)
   */
  public boolean filterBlock(OutputStream os, byte[] filteredOS, int offset,
                              int length, boolean attrSwitched) throws IOException {
    if (length <= 0) {
      return attrSwitched;
    }
    if (attrSwitched && insideAttribute) {
      if (filteredOS[offset + 1] != '\r' && filteredOS[offset + 1] != '\n') {
        os.write('\n');
      }
    }
    int writeOffset = offset;
    int end = offset + length - 1;
    int i = offset;
    while (i < end - 1) {
      if (filteredOS[i] == '\"') {
        insideAttribute = !insideAttribute;
      } else if (insideAttribute && (filteredOS[i] == '>')) {
        if (filteredOS[i + 1] != '\r' && filteredOS[i + 1] != '\n') {
          // first close xml element before new line
          os.write(filteredOS, writeOffset, i - writeOffset + 1);
          os.write('\n');
          writeOffset = i + 1;
        }
      }
      i++;
    }

    if (writeOffset <= end) {
      os.write(filteredOS, writeOffset, end - writeOffset + 1);
    }

    if (filteredOS[end] == '\"') {
      insideAttribute = !insideAttribute;
    }
    return (filteredOS[end] == '>');
  }

  public boolean extractEntryIfChanged(String path, long timestamp,
                                       String filepath) throws IOException {
    ChmResource entry;
    boolean ret = false;
    for (int i = 0; i < dirEntries.size(); i++) {
      entry = dirEntries.get(i);
      int idx = entry.path.indexOf(path);
      if (idx != 0) {
        if (idx != 1 || entry.path.charAt(0) != '/') {
          continue;
        }
      }
      if (timestamp == entry.length) {
        return true;
      }
      OutputStream os;
      if (filepath == null) {
        filepath = resolvePath(entry.path);
        if (!isWithinExtractDir(filepath)) {
          break;
        }
      }
      File tmpfile = new File(PathUtil.getParent(filepath));
      if (!tmpfile.exists()) {
        tmpfile.mkdirs();
      }
      os = new FileOutputStream(filepath);
      BufferedOutputStream bufos = new BufferedOutputStream(os);
      ret = writeEntryData(bufos, entry);
      os.close();
      break;
    }
    return ret;
  }

  /**
   * Extract fileEntry and write it to output stream.
   * @param os output stream.
   * @param fileEntry file entry to extract.
   * @return true if successful.
   * @throws IOException if I/O error occurs.
   */
  public boolean writeEntryData(final OutputStream os,
                                 final ChmResource fileEntry)
      throws IOException {
    byte[] data;
    if (fileEntry.section == 0) {
      // the file is not compressed
      data = new byte[fileEntry.length];
      archiveFile.seek(header.dataOffset + fileEntry.offset);
      archiveFile.read(data, 0, fileEntry.length);
      os.write(data);
      os.flush();
      return true;
    } else {
      int offsetBlock = (int) (fileEntry.offset / spanTable.blockLength);
      int endBlock = (int) ((fileEntry.offset + fileEntry.length) /
                              spanTable.blockLength);
      int byteOffset = (int) (fileEntry.offset % spanTable.blockLength);
      int endOffset = (int) ((fileEntry.offset + fileEntry.length) %
                             spanTable.blockLength);
      int curBlock = offsetBlock - (offsetBlock % transform.resetInterval);
      int i = 0;
      if (offsetBlock == blockCache.getCurrentBlock()) {
        int n = endOffset - byteOffset;
        if (offsetBlock != endBlock) {
          n = (int) (spanTable.blockLength - byteOffset);
        }
        os.write(blockCache.getBuffer(), byteOffset, n);
        i = 1;
      } else if (offsetBlock != blockCache.getCurrentBlock() + 1) {
        blockCache.reset(curBlock);
        for (; curBlock < offsetBlock; curBlock++) {
          loadBlock(curBlock);
          if (!blockCache.decompress(curBlock, blockBuffer,
                                  (int) spanTable.blockLength)) {
            return false;
          }
        }
      }
      for (curBlock = offsetBlock + i;
           curBlock <= endBlock;
           curBlock++, i++) {
        if (curBlock % transform.resetInterval == 0) {
          blockCache.reset(curBlock);
        }
        loadBlock(curBlock);
        if (!blockCache.decompress(curBlock, blockBuffer,
                                (int) spanTable.blockLength)) {
          return false;
        }
        if (curBlock == offsetBlock) {
          int n = endOffset - byteOffset;
          if (offsetBlock != endBlock) {
            n = (int) (spanTable.blockLength - byteOffset);
          }
          os.write(blockCache.getBuffer(), byteOffset, n);
        } else if (curBlock == endBlock) {
          os.write(blockCache.getBuffer(), 0, endOffset);
        } else {
          os.write(blockCache.getBuffer(), 0, blockCache.getBuffer().length);
        }
      }
    }
    os.flush();
    return true;
  }

  public boolean extractFileEntryIfChanged(String path, long timestamp,
                                           String filepath) throws IOException {
    ChmResource entry;
    boolean ret = false;
    for (int i = 0; i < fileEntries.size(); i++) {
      entry = fileEntries.get(i);
      int idx = entry.path.indexOf(path);
      if (idx != 0) {
        if (idx != 1 || entry.path.charAt(0) != '/') {
          continue;
        }
      }
      if (timestamp == entry.length) {
        return true;
      }
      OutputStream os;
      if (filepath == null) {
        filepath = resolvePath(entry.path);
        if (!isWithinExtractDir(filepath)) {
          break;
        }
      }
      File tmpfile = new File(PathUtil.getParent(filepath));
      if (!tmpfile.exists()) {
        tmpfile.mkdirs();
      }
      os = new FileOutputStream(filepath);
      BufferedOutputStream bufos = new BufferedOutputStream(os);
      ret = writeEntryData(bufos, entry);
      os.close();
      break;
    }
    return ret;
  }
}
