/*
 * Simple XML mapping target. Since strict is false, unknown elements and attributes are skipped.
 * TileFormat must be present or reading fails, while a missing height leaves getHeight null.
 */
package com.dalnetix.pelmeno.location.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML mapping of a TMS TileMap document; only the tile format is read.
 */
@Root(name = "TileMap", strict = false)
public class TileMap {

	@Element(name = "TileFormat")
	private TileFormat tileFormat;

	public TileFormat getTileFormat() {
		return tileFormat;
	}

	@Root(name = "TileFormat", strict = false)
	public static class TileFormat {

		@Attribute(name = "height", required = false)
		private Integer height;

		public Integer getHeight() {
			return height;
		}
	}
}
