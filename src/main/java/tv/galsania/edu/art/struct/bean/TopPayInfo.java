/*
 * Mutable payment record; the nested pay_info holder is created with the outer object, so it
 * starts non-null.
 */
package tv.galsania.edu.art.struct.bean;

public class TopPayInfo {
	public StructInfo pay_info = new StructInfo();
	
	public static class StructInfo{
		public String goods_id;
		public String customer;
		
		public String orderid;
		public String receipt;
		public String id;
		public String status;

	}
	
}
