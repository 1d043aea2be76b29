/*
 * Runs a purchase flow against a remote payment service and reports each outcome to registered
 * observers. AddPayment queues a transaction and, once setToken has supplied the token and open
 * id, runs an order task over the queue on a two-thread pool; orderAsynListener then opens
 * PurchaseActivity with the returned order id, or reports a restored transaction. setOID, given a
 * zero result, queries pay info for that order, and transactionAsynListener maps the server status
 * to a transaction state. Every report goes through PaymentTransactionFinish, which wraps the list
 * in a TransactionOperatorNotify that Myobserver dispatches to the observer interface. Most state
 * is held in static fields, so GetPaymentQueue must run first to set the context, pool and cache.
 */
package com.jalroria.aios.sdk.storekit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalroria.aios.sdk.storekit.TFPaymentTransaction.TransactionState;
import com.jalroria.aios.sdk.storekit.manager.CacheManager;
import com.jalroria.aios.service.AsynTaskListener;
import com.jalroria.aios.service.GetPayMentHistoryAsynTask;
import com.jalroria.aios.service.NotifyFinishAsynTask;
import com.jalroria.aios.service.ProductPayInfoAsynTask;
import com.jalroria.aios.service.QueryProductRentAsynTask;
import com.jalroria.aios.utils.JsonImp;
import com.jalroria.aios.utils.ThtfLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Observable so that setChanged plus notifyObservers in PaymentTransactionFinish reaches
 * every Myobserver added through AddTransactionObserver.
 */
public class TFPaymentQueue extends Observable {

    /**
     * Shared instance, created by GetPaymentQueue on its first call only.
     */
    protected static TFPaymentQueue	    instance                 = null;
    
    /**
     * Static, so each constructor call replaces it; AddPayment appends to it and orderAsynListener
     * removes the current transaction once the order reply arrives.
     */
    private static Queue<TFPaymentTransaction>   m_PaymentQueue   = null;
    
    /**
     * Last list handed to observers; the listeners rebuild it, and Myobserver.update stores the
     * list it forwarded.
     */
    private ArrayList<TFPaymentTransaction> tfPayTransactionList ;
    
    protected TFPaymentTransactionAsynTask asyncTask = null;
    
    /**
     * Most recent transaction created by AddPayment; every reply listener builds its reported
     * transaction from this one's payment, so AddPayment must have queued a non-null payment
     * before any reply arrives.
     */
    private static TFPaymentTransaction tfPaymentTransaction = null;
    
    /**
     * Last payment passed to AddPayment, stored even when null; setOID reads the goods id of its
     * product.
     */
    private static TFPayment tfPayment = null;
   
    /**
     * Recreated by every GetPaymentQueue call; AddPayment and setOID run their tasks on it, while
     * the other requests use plain execute.
     */
    private static ExecutorService   exe                = null;
 
    /**
     * Last context passed to GetPaymentQueue; supplies the package name and starts
     * PurchaseActivity.
     */
    private static Context		context		      = null;
    
    /**
     * Sent as client_key in the pay info and history requests.
     */
    private static final String client_id = "hritG3ucqzOzXnQaRSxSLRP/M2O2SWdV";
    private static final String client_secret = "GvW2oKH7/ZP9Y6PNZ5zj1UJ/W2D4FThC";
    /**
     * token and open_id are set only by setToken; AddPayment starts no order task while either is
     * null, and the other requests send them as they are.
     */
    private static String token = null;
    private static String open_id = null;
    private static long pgcount = 0;
	
    private static long pgindex = 0;
    
    private static long start_time = 0;
    private static long end_time = 0;
    /**
     * Refreshed from a context before each request that sends it.
     */
    private static String app_package = "";
    
    /**
     * Protected so that GetPaymentQueue is the normal way to get the shared instance.
     */
    protected TFPaymentQueue(){
    	
	// Starts with an empty queue; GetPaymentQueue constructs only once, so the queue survives
	// later GetPaymentQueue calls.
	m_PaymentQueue = new LinkedList<TFPaymentTransaction>();

    }
    
    /**
     * Pairs an operator with the transaction list; arg is typed Object, so Myobserver casts it
     * back to the list.
     */
    public static class TransactionOperatorNotify{
    	public TFPaymentQueueOperator operator = null;
    	public Object arg = null;
    	public TransactionOperatorNotify(TFPaymentQueueOperator op, ArrayList<TFPaymentTransaction> arg){
    		this.operator = op;
    		this.arg = arg;
    	}
    }
    
    /*
     * Forwards queue notifications to the registered transaction observer
     */
    protected class Myobserver implements Observer{
    	
    	protected TFPaymentTransactionObserverInterface ob;
    	/**
    	 * Also records ob as the outer transactionObserver, which getRentListener calls directly,
    	 * so the most recently added observer receives rent replies.
    	 */
    	public Myobserver(TFPaymentTransactionObserverInterface ob){
    		
    		TFPaymentQueue.this.transactionObserver =ob;
    		this.ob = ob;
    	}
    	
		@Override
		public void update(Observable o, Object arg) {

			ThtfLog.i("TF-Store-kit","Myobserver");
			Queue<TFPaymentTransaction> queue1 = m_PaymentQueue;
			TransactionOperatorNotify action = (TransactionOperatorNotify) arg;
			// update goes to UpdateTransactions, remove to RemovedTransactions and resotre to
			// PaymentQueueRestoreCompletedTransactionsFinished, each given the shared queue and
			// the list.
			switch(action.operator){
    		case update:
    			ThtfLog.i("TF-Store-kitt","update");
    			tfPayTransactionList = (ArrayList<TFPaymentTransaction>) action.arg;
    			ob.UpdateTransactions(queue1, (ArrayList<TFPaymentTransaction>) action.arg);
    			break;
    		case remove:
    			tfPayTransactionList = (ArrayList<TFPaymentTransaction>) action.arg;
    			ob.RemovedTransactions(queue1, (ArrayList<TFPaymentTransaction>) action.arg);

    			break;
    		case resotre:
    			tfPayTransactionList = (ArrayList<TFPaymentTransaction>) action.arg;
    			ob.PaymentQueueRestoreCompletedTransactionsFinished(queue1, (ArrayList<TFPaymentTransaction>) action.arg);
    			break;
    		}
			
		}

    }
    
    
   /*
    * Data cache
    */
    private static CacheManager				cacheManager		= null;
    
    
    private TFPaymentTransactionObserverInterface transactionObserver;
    
    private TFPayTransactionResult tfPayTransactionResult;
    
    private TFProductsRequest tfProductsRequest;
    
	/**
	 * Each call overwrites the context, builds a new two-thread pool and reinitialises the cache
	 * even when the instance already exists; the instance itself is built only once.
	 */
	public static TFPaymentQueue GetPaymentQueue(Context contexts) {
		context = contexts;
		exe = Executors.newFixedThreadPool(2);
		cacheManager = CacheManager.instance();
		cacheManager.init(contexts);
		
        if (instance == null  )
        {
        	 instance = new TFPaymentQueue();
        }
        		
		return instance;
	}

	
	/**
	 * Returns the live queue, so callers see later additions and removals.
	 */
	public Queue<TFPaymentTransaction> Transactions() {

		return m_PaymentQueue;
	}
    
	/**
	 * Stores the credentials, then immediately queries paid history through Request, whose
	 * listener in turn requests product info.
	 */
	public void setToken(String tokens, String openid){
		ThtfLog.i("TF-Store-kit","setToken");
		token = tokens;
		open_id = openid;
		Request();
   }
	
	
	
	
	/**
	 * A null payment adds nothing to the queue but still clears tfPayment and, with credentials
	 * present, starts an order task over the transactions already queued.
	 */
	public void AddPayment(TFPayment payment){
		tfPayment = payment;
		app_package = context.getPackageName();
		if(payment != null){
			TFPaymentTransaction transaction = new TFPaymentTransaction(payment);
			tfPaymentTransaction = transaction;
			m_PaymentQueue.add(transaction);
		}
		
		// Without both credentials the new transaction stays queued and no task runs; setToken
		// does not resubmit it.
		if(token != null && open_id != null){
			asyncTask = new TFPaymentTransactionAsynTask(orderAsynListener(),this,  
					token, open_id, app_package);
		if(asyncTask.getStatus() == AsyncTask.Status.FINISHED){
			ThtfLog.i("TF-Product","asyncTask");
		}
		
		// execute execution task by thread pool
		asyncTask.executeOnExecutor(exe, m_PaymentQueue);

		}
	}
	
	
	/**
	 * Sends the receipt of a finished transaction to the server; notifyFinishAsynListener only
	 * logs the reply, so observers hear nothing. The receipt may be null when the pay info reply
	 * had none.
	 */
	public void FinishPayment(Context context, TFPayTransactionResult transactionResult)
	{
	
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		bundle.putString("openID", open_id);
		app_package = context.getPackageName();
		bundle.putString("app_package", app_package);
		bundle.putString("receipt", transactionResult.receipt);
		
		NotifyFinishAsynTask	notifyFinishAsynTask = new NotifyFinishAsynTask(notifyFinishAsynListener());
		
		// execute the transaction task 
		notifyFinishAsynTask.execute(bundle);
				
		
		
	}

	/**
	 * A result of 0 means Oid is usable and starts a pay info query for the goods id of the last
	 * payment; any other result reports one Failed transaction to observers as an update.
	 */
	public void setOID(Integer result, String Oid){
		ThtfLog.i("TF-Store-kit","setOID");
		if(result == 0){
			int productIdentifier = tfPayment.getProduct().goods_id;
	    	Bundle bundle1 = new Bundle();
	    	bundle1.putString("token", token);
	    	bundle1.putString("openID", open_id);
	    	bundle1.putString("client_key", client_id);
	    	bundle1.putString("app_package", app_package);
	    	bundle1.putInt("goods_id", productIdentifier);
	    	bundle1.putString("order_id", Oid);
	        ProductPayInfoAsynTask asynTask = new ProductPayInfoAsynTask(transactionAsynListener());
	        asynTask.executeOnExecutor(exe, bundle1);
		}else{
			tfPayTransactionList = new ArrayList<TFPaymentTransaction>();
			TFPaymentTransaction paymentTransaction = new TFPaymentTransaction(tfPaymentTransaction
					.getM_payment(), null);
			paymentTransaction.state = TransactionState.PaymentTransactionStateFailed;
			tfPayTransactionList.add(paymentTransaction);
			PaymentTransactionFinish(0, tfPayTransactionList);
		}
	}
	
	 /**
	  * Result 0 sends update and 1 sends resotre; any other value notifies nobody. setChanged is
	  * needed because Observable.notifyObservers does nothing unless the changed flag is set, and
	  * the flag is cleared after notifying. Exceptions thrown by observers are caught and printed
	  * here.
	  */
	 protected void PaymentTransactionFinish(Integer result ,ArrayList<TFPaymentTransaction> action){
		 
		 try{
		 switch(result){
		 
		 case 0:

			 TransactionOperatorNotify notify = new TransactionOperatorNotify(TFPaymentQueueOperator.update,action);
			 setChanged();
			 this.notifyObservers(notify);
			 break;
			 
		 case 1:
			 TransactionOperatorNotify notify1 = new TransactionOperatorNotify(TFPaymentQueueOperator.resotre,action);
			 setChanged();
			 this.notifyObservers(notify1);
		     break;
			 
		 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }

	 } 
	 
	 /**
	  * Returns the wrapper, which is what RemoveTransactionObserver expects; removing it does not
	  * clear transactionObserver.
	  */
	 public Observer AddTransactionObserver(TFPaymentTransactionObserverInterface ob)
	    {
	    	ThtfLog.i("TF-Store-kit","Add observer");
	    	Myobserver obobj = new Myobserver(ob);
			this.addObserver(obobj);
			return obobj;
	    }
		
	    public void RemoveTransactionObserver(Observer ob)
	    {
			this.deleteObserver(ob);
	    }
	    
	   
	    /**
	     * Only refer 1 is treated as a received reply; other values are ignored. The current
	     * transaction leaves the queue before the body is parsed, so it is removed whatever the
	     * status.
	     */
	    public AsynTaskListener orderAsynListener(){
	    	return new AsynTaskListener(){

				@Override
				public void progress(Bundle bundle) {
					
				}

				@Override
				public void done(Bundle bundle) {
					int refer = bundle.getInt("refer");
					if (refer == 1) {
						try{
						if(tfPaymentTransaction != null)
						{
						if(m_PaymentQueue.contains(tfPaymentTransaction)){
							ThtfLog.i("TF-Store-kit","remove");
							m_PaymentQueue.remove(tfPaymentTransaction);
						}
						}
						String bodyjson = bundle.getString("body");
						
						// The reply holds status and body; body is read as a string and parsed
						// again. Example: status 200 with body {"oid":"A1"} starts
						// PurchaseActivity with extra oid A1. Statuses other than 200 and 703
						// report nothing.
						JSONObject    jsonobj = new JSONObject(bodyjson);
						int status = jsonobj.getInt("status");
						if(status == 200){
							String body = jsonobj.getString("body");
							JSONObject    jsonobj1 = new JSONObject(body);
							String Oid = jsonobj1.getString("oid");
							
							// Starting the activity from the stored context depends on what kind
							// of context was passed to GetPaymentQueue.
							Intent intent = new Intent(context, PurchaseActivity.class);
							intent.putExtra("oid", Oid);
							context.startActivity(intent);
							ThtfLog.i("TF-Store-kit","orderAsynListener");
						
						}else if(status == 703){
							
							// Status 703 reports one Restored transaction through resotre, with no
							// server result attached.
							tfPayTransactionList = new ArrayList<TFPaymentTransaction>();
							
							
							TFPaymentTransaction paymentTransaction = new TFPaymentTransaction(tfPaymentTransaction
									.getM_payment(), null);
							paymentTransaction.state = TransactionState.PaymentTransactionStateRestored;
							tfPayTransactionList.add(paymentTransaction);
							
							PaymentTransactionFinish(1, tfPayTransactionList);

						}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						}
				}

				};
	}
	
	
	
     /**
      * Parses the pay info reply requested by setOID; any JSON error, including a missing required
      * field, is printed and nothing is reported.
      */
     public AsynTaskListener transactionAsynListener(){
    	 return new AsynTaskListener(){

			@Override
			public void progress(Bundle bundle) {
				
			}

			@Override
			public void done(Bundle bundle) {
				int refer = bundle.getInt("refer");
				try {
				if (refer == 1) {
					String bodyjson = bundle.getString("body");
					
					JSONObject    jsonobj = new JSONObject(bodyjson);
					int status = jsonobj.getInt("status");
					if(status == 200){
						String body = jsonobj.getString("body");
						tfPayTransactionList = new ArrayList<TFPaymentTransaction>();
						JSONObject    jsonobj1 = new JSONObject(body);
						tfPayTransactionResult = new TFPayTransactionResult();
						// customer_name, id, device_id, orderid, customer, status and goods_id are
						// required; receipt and the rent times are read only when present.
						tfPayTransactionResult.customer_name = jsonobj1.getString("customer_name");
						tfPayTransactionResult.id = jsonobj1.getLong("id");
						tfPayTransactionResult.device_id = jsonobj1.getString("device_id");
						tfPayTransactionResult.orderid = jsonobj1.getString("orderid");
						
						tfPayTransactionResult.customer = jsonobj1.getLong("customer");
						tfPayTransactionResult.status = jsonobj1.getString("status");
						tfPayTransactionResult.goods_id = jsonobj1.getLong("goods_id");
						if(jsonobj1.has("receipt")){
						tfPayTransactionResult.receipt = jsonobj1.getString("receipt");
						}
						if(jsonobj1.has("rent_start_time")){
						tfPayTransactionResult.rent_start_time = jsonobj1.getLong("rent_start_time");
						}
						if(jsonobj1.has("rent_end_time")){
						tfPayTransactionResult.rent_end_time = jsonobj1.getLong("rent_end_time");
						}
						
						TFPaymentTransaction paymentTransaction = new TFPaymentTransaction(tfPaymentTransaction
								.getM_payment(), tfPayTransactionResult);
						// pay and finish map to Purchased, fail to Failed and pending to
						// Purchasing; any other string leaves the state null. Example: status
						// pending is reported as Purchasing through update.
						if("pay".equals(jsonobj1.getString("status"))){

						paymentTransaction.state = TransactionState.PaymentTransactionStatePurchased;
						}else if("fail".equals(jsonobj1.getString("status"))){

							paymentTransaction.state = TransactionState.PaymentTransactionStateFailed;
							}else if("pending".equals(jsonobj1.getString("status"))){

								paymentTransaction.state = TransactionState.PaymentTransactionStatePurchasing;
								}else if("finish".equals(jsonobj1.getString("status"))){
									paymentTransaction.state = TransactionState.PaymentTransactionStatePurchased;
									}
						tfPayTransactionList.add(paymentTransaction);
						
						PaymentTransactionFinish(0, tfPayTransactionList);

					}else if(status == 703){
						// Status 703 is reported as Restored through resotre.
						TFPaymentTransaction paymentTransaction = new TFPaymentTransaction(tfPaymentTransaction
								.getM_payment(), null);
						paymentTransaction.state = TransactionState.PaymentTransactionStateRestored;
						tfPayTransactionList.add(paymentTransaction);

						PaymentTransactionFinish(1, tfPayTransactionList);
					}else if(status == 707){
						TFPaymentTransaction paymentTransaction = new TFPaymentTransaction(tfPaymentTransaction
								.getM_payment(), null);
						paymentTransaction.state = TransactionState.PaymentTransactionStateFailed;
						tfPayTransactionList.add(paymentTransaction);

						PaymentTransactionFinish(0, tfPayTransactionList);
					}else if(status == 708){
						TFPaymentTransaction paymentTransaction = new TFPaymentTransaction(tfPaymentTransaction
								.getM_payment(), null);
						paymentTransaction.state = TransactionState.PaymentTransactionStateFailed;
						tfPayTransactionList.add(paymentTransaction);

						PaymentTransactionFinish(0, tfPayTransactionList);

					}else{
						TFPaymentTransaction paymentTransaction = new TFPaymentTransaction(tfPaymentTransaction
								.getM_payment(), null);
						paymentTransaction.state = TransactionState.PaymentTransactionStateFailed;
						tfPayTransactionList.add(paymentTransaction);

						PaymentTransactionFinish(0, tfPayTransactionList);
					}
				}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

			};
    }
     
     /**
      * Handles the finish notification reply; for 200 and 705 it reads msg only when present, and
      * nothing reaches observers.
      */
     public AsynTaskListener notifyFinishAsynListener(){
    	 return new AsynTaskListener(){

				@Override
				public void progress(Bundle bundle) {
					
				}

				@Override
				public void done(Bundle bundle) {
					int refer = bundle.getInt("refer");
					if (refer == 1) {
						try{
						String bodyjson = bundle.getString("body");	
						JSONObject	jsonobj = new JSONObject(bodyjson);
						int status = jsonobj.getInt("status");
						
						if(status == 200){
							String msg = "";
							if(jsonobj.has("msg"))
							{
								msg = jsonobj.getString("msg");
							}
							ThtfLog.i("notifyFinish-msg",msg);
							
						}else if(status == 705){
							String msg = "";
							if(jsonobj.has("msg")){
								msg = jsonobj.getString("msg");
							}

							ThtfLog.i("notifyFinish-msg","msg");

						}
						
						}catch(JSONException e){
							e.printStackTrace();
						}
					}				
				}
    		 
    	 };
     }
    
     /**
      * query rent 
      */
     public void GetRent(long goods_id ){
    	 // Sends token, open id, the box id from the cache, the package and the goods id; the
    	 // reply goes to getRentListener.
    	 app_package = context.getPackageName();
         QueryProductRentAsynTask gif = new QueryProductRentAsynTask(getRentListener());
         Bundle  bundle = new Bundle();
         bundle.putString("token", token);
         bundle.putString("openID", open_id);
         bundle.putString("device_id", cacheManager.getBoxID());

         bundle.putString("app_package", app_package);
         bundle.putLong("goods_id", goods_id);
         gif.execute(bundle);

     }
     
     
     /**
      * query the paid payment history
      */
     public void Request(){
    	 // Asks for history filtered to status pay; the reply goes to historyListener.
    	 app_package = context.getPackageName();
         GetPayMentHistoryAsynTask gif = new GetPayMentHistoryAsynTask(historyListener());

         Bundle  bundle = new Bundle();
         bundle.putString("token", token);
         bundle.putString("openID", open_id);
         bundle.putString("client_key", client_id);
         bundle.putString("app_package", app_package);
         bundle.putString("status", "pay");
         gif.execute(bundle);
         
    }
     
    
     /*
      * listener for the rent query
      */
     private AsynTaskListener getRentListener(){
    	 // On status 200 it reads msg, which must be present, then passes goods_id,
    	 // rent_start_time and rent_end_time to transactionObserver, so AddTransactionObserver
    	 // must have run before a rent reply arrives.
    	 return new AsynTaskListener() {
             @Override
             public void progress(Bundle bundle) {

             }

             @Override
             public void done(Bundle bundle) {
                 int refer = bundle.getInt("refer");
                 if (refer == 1) {
                     try {
                         String bodyjson = bundle.getString("body");
                         JSONObject jsonobj = new JSONObject(bodyjson);
                         int status = jsonobj.getInt("status");
                         if (status == 200) {
                             String msg = jsonobj.getString("msg");
                             String body = jsonobj.getString("body");
                             if(null != body){
                             JSONObject  jbJsonObject = new JSONObject(body);
                             long RentGood_id = jbJsonObject.getLong("goods_id");
                             long Rentrent_start_time = jbJsonObject.getLong("rent_start_time");
                             long Rentrent_end_time = jbJsonObject.getLong("rent_end_time");
                             transactionObserver.ReceiveRentResponse(RentGood_id,Rentrent_start_time,Rentrent_end_time);
                             }


                         }
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                 }
             }

         };
     }
     /*
      * get list history
      */
     
     private AsynTaskListener historyListener(){
    	 // On refer 1 and status 200, each array element is converted by JsonImp into a
    	 // TFPayTransactionResult and wrapped with no payment; the whole list goes to observers as
    	 // one update.
    	 return new AsynTaskListener(){

			@Override
			public void progress(Bundle bundle) {
				
			}

			@Override
			public void done(Bundle bundle) {
				int refer = bundle.getInt("refer");
				
                      if(refer == 1)
					  {
					  tfPayTransactionList = new ArrayList<TFPaymentTransaction>();
						  try {
							String bodyjson = bundle.getString("body");
							JSONObject jsonobj = new JSONObject(bodyjson);
							int status = jsonobj.getInt("status");
							if(status == 200){
								tfPayTransactionList = new ArrayList<TFPaymentTransaction>();
									String body = jsonobj.getString("body");
									JSONArray jarrry = new JSONArray(body);
									// Example: a body of two objects in an array yields two
									// transactions in a single update; an empty array still
									// reports an empty list.
									for(int i =0;i<jarrry.length();i++){
										TFPayTransactionResult tfPayTransactionResult = 
												JsonImp.toObject(jarrry.optString(i).toString(), TFPayTransactionResult.class);
										
										TFPaymentTransaction paymentTransactions = new TFPaymentTransaction(null,
												tfPayTransactionResult );
										if("finish".equals(jsonobj.getString("status"))){
											paymentTransactions.state = TransactionState.PaymentTransactionStatePurchased;
											}else if("fail".equals(jsonobj.getString("status"))){
												paymentTransactions.state = TransactionState.PaymentTransactionStateFailed;
												}else if("pending".equals(jsonobj.getString("status"))){
													paymentTransactions.state = TransactionState.PaymentTransactionStatePurchasing;
													}
							
										tfPayTransactionList.add(paymentTransactions);
									}
									
									PaymentTransactionFinish(0, tfPayTransactionList);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}				 
					  }
						// Runs after every history reply, whatever its refer or status, so a
						// product info request always follows.
						tfProductsRequest = TFProductsRequest.GetTFProductsRequest(context);
	    				tfProductsRequest.RequestProductinfo();
						
			}
    		 
    	 };
     }

}
