/*
 * Holds a device make box laid out as a 16-bit length, a 16-bit type code and the make bytes,
 * which come either from parsing or from a string.
 */
package com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractBox;

import java.nio.ByteBuffer;

public class QuicktimeDeviceMakeBox extends AbstractBox {
	public static final String TYPE = "©mak";

	// Private Data Members
	private int					_length;
	private int					_type;
	private byte[]				_make;

	public QuicktimeDeviceMakeBox() {
		super(TYPE);
	}

	public void setDeviceMake(String make) {
		_make = make.getBytes();
		_length = _make.length;
	}

	@Override
	public void _parseDetails(ByteBuffer content) {
		_length = IsoTypeReader.readUInt16(content);
		_type = IsoTypeReader.readUInt16(content);
		// The array is sized from the parsed length, so the read consumes exactly that many bytes
		// after the four header bytes.
		_make = new byte[_length];
		content.get(_make, 0, _make.length);
	}

	@Override
	public void getContent(ByteBuffer bb) {
		// Writes nothing when the make is unset or empty, which matches the zero size
		// getContentSize reports under the same condition.
		if ((_length != 0) && (_make != null)) {
			IsoTypeWriter.writeUInt16(bb, _length);
			IsoTypeWriter.writeUInt16(bb, _type);
			bb.put(_make, 0, _make.length);
		}
	}

	@Override
	public long getContentSize() {
		if ((_length != 0) && (_make != null)) {
			return _make.length + 4;
		}
		else {
			return 0;
		}
	}
}
