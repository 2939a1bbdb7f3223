/*
 * Finds several QR codes in one binary image. It first locates every finder-pattern triple,
 * passing on any result-point callback supplied in the hints, and then turns each triple into a
 * detector result with the inherited QR detector. A triple that fails is dropped, so the output
 * may be shorter than the number of patterns found.
 */
package app.scan;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.multi.qrcode.detector.MultiFinderPatternFinder;
import com.google.zxing.qrcode.detector.Detector;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.util.ArrayList;
import java.util.Map;

public final class MultiBarcodeReader extends Detector {
	public static final DetectorResult[] EMPTY_RESULTS;

	public MultiBarcodeReader(final BitMatrix image) {
		super(image);
	}

	public DetectorResult[] decodeMultiple(final Map<DecodeHintType, ?> map) throws NotFoundException {
		// A null hint map means that no callback is passed.
		final FinderPatternInfo[] patterns = new MultiFinderPatternFinder(this.getImage(), (ResultPointCallback) ((map == null) ? null : ((ResultPointCallback) map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK)))).findMulti(map);
		if (patterns.length == 0) {
			// Throws only when no triple is found at all; triples that fail later never throw.
			throw NotFoundException.getNotFoundInstance();
		}
		final ArrayList<DetectorResult> list = (ArrayList<DetectorResult>) new ArrayList<DetectorResult>();
		for (int length = patterns.length, i = 0; i < length; ++i) {
			try {
				list.add(this.processFinderPatternInfo(patterns[i]));
			} catch (ReaderException ex) {
				// patterns that cannot be processed are skipped
			}
		}
		if (list.isEmpty()) {
			// Every caller receives the same shared zero-length array when all triples fail.
			return MultiBarcodeReader.EMPTY_RESULTS;
		}
		return list.toArray(new DetectorResult[list.size()]);
	}

	static {
		EMPTY_RESULTS = new DetectorResult[0];
	}
}
