/*
 * Plain mutable holder for a saved query: an id, a query type, a name and a description, a map
 * type setting and a drawing string. Every field has a getter and a setter, and nothing is checked
 * on the way in.
 */
package org.vp.android.apps.search.common.model;

public class MyMarket {

	public static final int MY_MARKET_MAP = 0;
    public static final int MY_MARKET_CRITERIA = 1;
	private static final String _TAG = MyMarket.class.getName();

	private int id;
	private int tpQuery;
    private String nmQuery;
	private String dsQuery;
	private int mapTypeSetting;
	private String drawing;

	public MyMarket() {
	}

	public MyMarket(int id, int tpQuery, String nmQuery, String dsQuery, int mapTypeSetting, String drawing) {
        this.id = id;
        this.tpQuery = tpQuery;
        this.nmQuery = nmQuery;
        this.dsQuery = dsQuery;
        // drawing and mapTypeSetting are set through their setters and the other fields by direct
        // assignment. Both paths only store the value, so the resulting object is the same either
        // way.
        this.setDrawing(drawing);
        this.setMapTypeSetting(mapTypeSetting);
	}

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
    public void setTpQuery(int tpQuery) {
		this.tpQuery = tpQuery;
	}

	public int getTpQuery() {
		return tpQuery;
	}
	public void setDsQuery(String dsQuery) {
		this.dsQuery = dsQuery;
	}

	public String getDsQuery() {
		return dsQuery;
	}
	public void setNmQuery(String nmQuery) {
		this.nmQuery = nmQuery;
	}

	public String getNmQuery() {
		return nmQuery;
	}
	public void setMapTypeSetting(int mapTypeSetting) {
		this.mapTypeSetting = mapTypeSetting;
	}

	public int getMapTypeSetting() {
		return mapTypeSetting;
	}
	public void setDrawing(String drawing) {
		this.drawing = drawing;
	}

	public String getDrawing() {
		return drawing;
	}
}
