package app.scan;

import app.callback.PointCallback;
import app.common.ScanImage;
import app.common.StringUtils;
import app.detector.BaseDetector;
import app.detector.CartoonFloatMessages;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;

import java.util.ArrayList;
import java.util.Map;

public final class MultiBarcodeReader extends BaseDetector {
	public static final StringUtils[] EMPTY_RESULTS;

	public MultiBarcodeReader(final ScanImage image) {
		super(image);
	}

	public StringUtils[] decodeMultiple(final Map<DecodeHintType, ?> map) throws NotFoundException {
		// The point callback is taken from the hints only when hints are given.
		final CartoonFloatMessages[] patterns = new PatternFinder(this.getImage(), (PointCallback) ((map == null) ? null : ((PointCallback) map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK)))).findAll(map);
		// Throws only when no pattern is found; if every found pattern fails to process, the
		// shared empty array is returned instead.
		if (patterns.length == 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		final ArrayList<StringUtils> list = (ArrayList<StringUtils>) new ArrayList<StringUtils>();
		for (int length = patterns.length, i = 0; i < length; ++i) {
			try {
				list.add(this.process(patterns[i]));
			} catch (ReaderException ex) {
				// patterns that cannot be processed are skipped
			}
		}
		if (list.isEmpty()) {
			return MultiBarcodeReader.EMPTY_RESULTS;
		}
		return list.toArray(new StringUtils[list.size()]);
	}

	static {
		EMPTY_RESULTS = new StringUtils[0];
	}
}
