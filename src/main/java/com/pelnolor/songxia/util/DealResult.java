/*
 * Handles server replies to uploads queued in the local WorkOrder_Commit table, where each queued
 * row is found by its Time string. On success the queue row is deleted, and the sales order,
 * customer and attendance handlers first rename local record IDs to the IDs the server returned.
 * On failure the row gets IsUpload = 0 and the server message as ErrorString through
 * UpdateDataTask. Apart from the success path of processResult, every database write runs on a new
 * thread per call, so callers return before rows change and two replies keep no order between
 * them.
 */
package com.pelnolor.songxia.util;

import android.text.TextUtils;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealResult {

	/**
	 * 考勤打卡
	 */
	public static final String METHOD_AddMCATTENDANCE = "UserCheckInOutBase_SSDL";
	
	
	public static final String METHOD_BEIHUO = "Tata_WarehouseInfoBeiHuo_SSDL";
	//提交的几个客户方法
	public static final String METHOD_ADDCUSTOMER = "AddCustomer";
	public static final String METHOD_UPDATECUSTOMER = "UpdateCustomer";
	public static final String METHOD_DELCUSTOMER = "DelCustomer";
	
	public static final String METHOD_ADDSALESORDERANDSALESORDERRRECODBYWARRANTID = "AddSalesOrderAndSalesOrderRrecodByWarrantID";
	
	/**
	 * This checks only that methodType is non-empty; its value is not read. For any non-empty
	 * type a success deletes the queue row for time on the calling thread, and a failure marks it
	 * with IsUpload = 0 and the server's message. A null or empty type leaves the row in place.
	 */
	public static void processResult(String methodType,MCResult result,final String time){
		if(!TextUtils.isEmpty(methodType)){
			// A failure is written by a background thread, so this method can return before
			// IsUpload and ErrorString change, while the success delete below has finished before
			// it returns.
			if(!result.isMCState()){
				updateCommitData(time, result);
				return;
			}
			final String sql = "delete from WorkOrder_Commit where Time = ?";
			final List<String> lis = new ArrayList<String>();
			lis.add(time);
			DBService.getInstance().sqlRequest(DBService.delete, sql, lis);
		}
	}

	 /**
	  * Expects the server value to be JSON with an OrderFID object and a RecordFIDList array of
	  * oldid/newid pairs. It renames the sales order first, then each sale record, and deletes the
	  * queue row only after both. A null result does nothing.
	  */
	 private static void UploadSaleOrder(final MCResult result, final String time){
        if (result != null) {
            if (result.isMCState()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // {"OrderFID":{"oldid":"SO102420140623172722","newid":"SO102420140623180623"},"RecordFIDList":[{"oldid":"SR102420140623172723","newid":"SR102420140623180624"}]}
                        String json = result.getMCValue();
                        try {
                            JSONObject obj = new JSONObject(json);
                            // Malformed JSON or a missing key throws here or below and lands in
                            // the catch, so the queue row is neither deleted nor marked as failed,
                            // and updates already run are not undone.
                            JSONObject orderData = obj.getJSONObject("OrderFID");
                            String old_SalesOrderID = orderData.getString("oldid");
                            String new_SalesOrderID = orderData.getString("newid");
                            String update_SalesOrder_sql = "update CRM_SalesOrder set FID=? where FID=?";
                            List<String> list_order = new ArrayList<String>();
                            list_order.add(new_SalesOrderID);
                            list_order.add(old_SalesOrderID);
                            DBService.getInstance().sqlRequest(DBService.update, update_SalesOrder_sql, list_order);
                            JSONArray recordArray = obj.getJSONArray("RecordFIDList");
                            for(int i = 0; recordArray != null && i < recordArray.length(); i ++){
                                String old_GoodsSaleRecordID = recordArray.getJSONObject(i).getString("oldid");
                                String new_GoodsSaleRecordID = recordArray.getJSONObject(i).getString("newid");
                                // Each record gets both its new ID and the new order ID, so it
                                // stays attached to the renamed order. With the sample pairs, the
                                // row with ID SR…723 becomes ID SR…624 with SaleOrderID SO…623.
                                String update_GoodsSaleRecord_sql = "update CRM_GoodsSaleRecord set ID=?, SaleOrderID=? where ID=?";
                                List<String> list_record = new ArrayList<String>();
                                list_record.add(new_GoodsSaleRecordID);
                                list_record.add(new_SalesOrderID);
                                list_record.add(old_GoodsSaleRecordID);
                                DBService
                                        .getInstance().sqlRequest(DBService.update, update_GoodsSaleRecord_sql,
                                                list_record);
                            }
                            final String sql = "delete from WorkOrder_Commit where Time = ?";
                            final List<String> lis = new ArrayList<String>();
                            lis.add(time);
                            DBService.getInstance().sqlRequest(DBService.delete, sql, lis);
                            
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            } else {
                // When the server answers with exactly this message it is only logged, so the
                // queue row is neither deleted nor given a new IsUpload or ErrorString. The other
                // handlers below treat it the same way.
                if ("该操作无法进行".equals(result.getMCValue())) {
                    LogUtils.v(AccessServer.TAG, "该操作无效");
                } else {
                    updateCommitData(time, result);
                }
            }
        }
    }
	 
	 /**
	  * On success only the queue row is removed, on a background thread through DeleteDataTask,
	  * and no local data is rewritten.
	  */
	 private static void DelCustomer(final MCResult result,final String time){
		if(result != null){
			if(result.isMCState()){
				deleteCommitData(time);
			}else {
				if("该操作无法进行".equals(result.getMCValue())){
					LogUtils.v(AccessServer.TAG, "该操作无效");
				}else {
					updateCommitData(time, result);
				}
			}
		}
	 }

	/**
	 * On success, one new thread renames the CRM_CustomerInfo row whose FID equals time to the
	 * server value and then deletes the queue row, in that order. The lookup uses the queue row's
	 * Time as the customer's old FID.
	 */
	private static void UpdateCustomer(final MCResult result,final String time){
		if(result != null){
			if(result.isMCState()){
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String update_sql = "update CRM_CustomerInfo set FID=? where FID=?";
						final List<String> list = new ArrayList<String>();
						list.add(result.getMCValue());
						list.add(time);
						DBService.getInstance().sqlRequest(DBService.update, update_sql, list);
						final String sql = "delete from WorkOrder_Commit where Time = ?";
						final List<String> lis = new ArrayList<String>();
						lis.add(time);
						DBService.getInstance().sqlRequest(DBService.delete, sql, lis);
					}
				}).start();
				
			}else {
				if("该操作无法进行".equals(result.getMCValue())){
					LogUtils.v(AccessServer.TAG, "该操作无效");
				}else {
					updateCommitData(time, result);
				}
			}
		}
	 }
	/**
	 * Runs the same steps as UpdateCustomer for both success and failure.
	 */
	private static void AddCustomer(final MCResult result,final String time){
		if(result != null){
			if(result.isMCState()){
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String update_sql = "update CRM_CustomerInfo set FID=? where FID=?";
						final List<String> list = new ArrayList<String>();
						list.add(result.getMCValue());
						list.add(time);
						DBService.getInstance().sqlRequest(DBService.update, update_sql, list);
						final String sql = "delete from WorkOrder_Commit where Time = ?";
						final List<String> lis = new ArrayList<String>();
						lis.add(time);
						DBService.getInstance().sqlRequest(DBService.delete, sql, lis);
					}
				}).start();
			}else {
				if("该操作无法进行".equals(result.getMCValue())){
					LogUtils.v(AccessServer.TAG, "该操作无效");
				}else {
					updateCommitData(time, result);
				}
			}
		}
	}
	
	
	/**
	 * Follows the same pattern as AddCustomer, but renames the MC_Attendance row whose FID equals
	 * time.
	 */
	private static void AddMCAttendance(final MCResult result,final String time){
		if(result != null){
			if(result.isMCState()){
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String update_sql = "update MC_Attendance set FID=? where FID=?";
						final List<String> list = new ArrayList<String>();
						list.add(result.getMCValue());
						list.add(time);
						DBService.getInstance().sqlRequest(DBService.update, update_sql, list);
						final String sql = "delete from WorkOrder_Commit where Time = ?";
						final List<String> lis = new ArrayList<String>();
						lis.add(time);
						DBService.getInstance().sqlRequest(DBService.delete, sql, lis);
					}
				}).start();
			}else {
				if("该操作无法进行".equals(result.getMCValue())){
					LogUtils.v(AccessServer.TAG, "该操作无效");
				}else {
					updateCommitData(time, result);
				}
			}
			
		}
	}
	
	/**
	 * Each call starts its own thread with no queue, so two updates for the same time can finish
	 * in either order.
	 */
	private static void updateCommitData(final String time,final MCResult result){
		new Thread(new UpdateDataTask(time,result)).start();
	}
	
	private static void deleteCommitData(final String time){
		new Thread(new DeleteDataTask(time)).start();
	}
	
	
	/**
	 * Holds time and result until run. result must be non-null, because run reads its value
	 * without a check.
	 */
	public static class UpdateDataTask implements Runnable{
		
		private String time;
		private MCResult result;
		
		public UpdateDataTask(String time,MCResult result){
			this.time = time;
			this.result = result;
		}
		@Override
		public void run() {
			// Every row whose Time equals time is changed, and if none match nothing changes.
			final String sql = "update WorkOrder_Commit set IsUpload = 0,ErrorString=? where Time = ?";
			final List<String> lis = new ArrayList<String>();
			lis.add(result.getMCValue());
			lis.add(time);
			DBService.getInstance().sqlRequest(DBService.update, sql, lis);
		}
	}
	
	/**
	 * Runs the same delete that processResult runs inline, but on the thread it is given.
	 */
	public static class DeleteDataTask implements Runnable{
		
		private String time;
		
		public DeleteDataTask(String time){
			this.time = time;
		}
		@Override
		public void run() {
			final String sql = "delete from WorkOrder_Commit where Time = ?";
			final List<String> lis = new ArrayList<String>();
			lis.add(time);
			DBService.getInstance().sqlRequest(DBService.delete, sql, lis);
		}
	}
}
