/*
 * Holds a device model box laid out as a 16-bit length, a 16-bit type code and the model bytes,
 * filled either by parsing or by the setter.
 */
package com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractBox;

import java.nio.ByteBuffer;

public class QuicktimeDeviceModelBox extends AbstractBox {
	public static final String TYPE = "©mod";

	// Private Data Members
	private int					_length;
	private int					_type;
	private byte[]				_model;

	public QuicktimeDeviceModelBox() {
		super(TYPE);
	}

	public void setDeviceModel(String model) {
		_model = model.getBytes();
		// The count is the encoded byte length, not the character count, so multi-byte characters
		// can make it larger than the string length.
		_length = _model.length;
	}

	@Override
	public void _parseDetails(ByteBuffer content) {
		_length = IsoTypeReader.readUInt16(content);
		_type = IsoTypeReader.readUInt16(content);
		_model = new byte[_length];
		content.get(_model, 0, _model.length);
	}

	@Override
	public void getContent(ByteBuffer bb) {
		if ((_length != 0) && (_model != null)) {
			IsoTypeWriter.writeUInt16(bb, _length);
			IsoTypeWriter.writeUInt16(bb, _type);
			bb.put(_model, 0, _model.length);
		}
	}

	@Override
	public long getContentSize() {
		if ((_length != 0) && (_model != null)) {
			// Adds four header bytes for the length and type to the text; an unset or empty model
			// yields zero.
			return _model.length + 4;
		}
		else {
			return 0;
		}
	}
}
