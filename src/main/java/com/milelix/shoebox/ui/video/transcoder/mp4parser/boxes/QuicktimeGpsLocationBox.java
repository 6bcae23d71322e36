/*
 * Carries a box whose payload bytes follow a 16-bit length and a 16-bit type code; with no setter,
 * its fields are filled only by _parseDetails and then written back unchanged.
 */
package com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractBox;

import java.nio.ByteBuffer;

public class QuicktimeGpsLocationBox extends AbstractBox {
	public static final String TYPE = "©xyz";

	// Private Data Members
	private int					_length;
	private int					_type;
	private byte[]				_iso6709location;

	public QuicktimeGpsLocationBox() {
		super(TYPE);
	}

	@Override
	public void _parseDetails(ByteBuffer content) {
		// Both header values are read as unsigned 16-bit numbers, so the payload can hold at most
		// 65535 bytes.
		_length = IsoTypeReader.readUInt16(content);
		_type = IsoTypeReader.readUInt16(content);
		_iso6709location = new byte[_length];
		content.get(_iso6709location, 0, _iso6709location.length);
	}

	@Override
	public void getContent(ByteBuffer bb) {
		if ((_length != 0) && (_iso6709location != null)) {
			IsoTypeWriter.writeUInt16(bb, _length);
			IsoTypeWriter.writeUInt16(bb, _type);
			// Writes exactly the parsed bytes, so the output length agrees with getContentSize.
			bb.put(_iso6709location, 0, _iso6709location.length);
		}
	}

	@Override
	public long getContentSize() {
		if ((_length != 0) && (_iso6709location != null)) {
			return _iso6709location.length + 4;
		}
		else {
			return 0;
		}
	}
}
