/*
 * Models a software name box laid out as a 16-bit length, a 16-bit type code and the name bytes,
 * which a caller sets from a string or which are parsed from content.
 */
package com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractBox;

import java.nio.ByteBuffer;

public class QuicktimeSoftwareNameBox extends AbstractBox {
	public static final String TYPE = "©swr";

	// Private Data Members
	private int					_length;
	private int					_type;
	private byte[]				_software;

	public QuicktimeSoftwareNameBox() {
		super(TYPE);
	}

	public void setSoftwareName(String name) {
		_software = name.getBytes();
		_length = _software.length;
	}

	@Override
	public void _parseDetails(ByteBuffer content) {
		// The type code read here is kept only so it can be written back; if only setSoftwareName
		// has run, it stays zero.
		_length = IsoTypeReader.readUInt16(content);
		_type = IsoTypeReader.readUInt16(content);
		_software = new byte[_length];
		content.get(_software, 0, _software.length);
	}

	@Override
	public void getContent(ByteBuffer bb) {
		// Skipping output when the length is zero keeps the written bytes consistent with the zero
		// content size reported below.
		if ((_length != 0) && (_software != null)) {
			IsoTypeWriter.writeUInt16(bb, _length);
			IsoTypeWriter.writeUInt16(bb, _type);
			bb.put(_software, 0, _software.length);
		}
	}

	@Override
	public long getContentSize() {
		if ((_length != 0) && (_software != null)) {
			return _software.length + 4;
		}
		else {
			return 0;
		}
	}
}
