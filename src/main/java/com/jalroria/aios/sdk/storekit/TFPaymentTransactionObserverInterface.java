/*
 * Callbacks for an object that follows payment transactions: the rent period for a good,
 * transactions removed from or updated in the queue, and the outcome of restoring completed
 * transactions. The list callbacks get the whole queue plus the changed transactions.
 */
package com.jalroria.aios.sdk.storekit;

import java.util.ArrayList;
import java.util.Queue;

//交易代理接口，所有布署交易代理需要遵循该接口
public interface TFPaymentTransactionObserverInterface {
  /*收到商品租用时长信息
  */
  void ReceiveRentResponse(long goodsId, long rentStartTime, long rentEndTime);  //接口方法明：收到商品租用时长信息
  //移除交易信息
  void RemovedTransactions(Queue<TFPaymentTransaction> transaction_queue, ArrayList<TFPaymentTransaction> transactions);  //接口方法明：移除交易信息
  //交易信息在队列中更新完成函数回调
  void UpdateTransactions(Queue<TFPaymentTransaction> transaction_queue, ArrayList<TFPaymentTransaction> transactions);  //接口方法明：交易信息在队列中更新完成函数回调
  //交易信息在队列中恢复完成函数回调
  void PaymentQueueRestoreCompletedTransactionsFinished(Queue<TFPaymentTransaction> transaction_queue, ArrayList<TFPaymentTransaction> transactions);  //接口方法明：交易信息在队列中恢复完成函数回调
  /**
   * Failure form of the restore callback; it gets the queue and a java.lang.Error.
   */
  void RestoreCompletedTransactionsFailedWithError(Queue<TFPaymentTransaction> transaction_queue, Error error);
}
