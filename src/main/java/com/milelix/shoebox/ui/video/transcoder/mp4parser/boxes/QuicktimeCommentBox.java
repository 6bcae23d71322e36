/*
 * Reads and writes a comment box whose payload is a 16-bit byte count, a 16-bit type code and then
 * that many text bytes. Parsing fills all three fields, while the setter fills only the bytes and
 * count and leaves the type code at zero.
 */
package com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractBox;

import java.nio.ByteBuffer;

public class QuicktimeCommentBox extends AbstractBox {
	public static final String TYPE = "©cmt";

	// Private Data Members
	private byte[]				_comment;
	private int					_length;
	private int					_type;

	public QuicktimeCommentBox() {
		super(TYPE);
	}

	public void setSoftwareName(String name) {
		// Encodes with the platform default charset; for example "abc" gives 3 bytes, so
		// getContentSize then returns 3 + 4 = 7.
		_comment = name.getBytes();
		_length = _comment.length;
	}

	@Override
	public void _parseDetails(ByteBuffer content) {
		_length = IsoTypeReader.readUInt16(content);
		_type = IsoTypeReader.readUInt16(content);
		_comment = new byte[_length];
		content.get(_comment, 0, _comment.length);
	}

	@Override
	public void getContent(ByteBuffer bb) {
		if ((_length != 0) && (_comment != null)) {
			IsoTypeWriter.writeUInt16(bb, _length);
			IsoTypeWriter.writeUInt16(bb, _type);
			bb.put(_comment, 0, _comment.length);
		}
	}

	@Override
	public long getContentSize() {
		if ((_length != 0) && (_comment != null)) {
			return _comment.length + 4;
		}
		else {
			return 0;
		}
	}
}
