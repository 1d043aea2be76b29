/*
 * Holds one purchase: the payment, the server's result and a state. TFPaymentQueue creates these
 * for queued payments and for each reply it reports, setting the state from the server status
 * before handing them to observers.
 */
package com.jalroria.aios.sdk.storekit;

public class TFPaymentTransaction {

        public TFPayment m_payment;
        public TFPayTransactionResult  m_tfPayTransactionResult;
        public TransactionState state;
        /**
         * Init is set only by the one-argument constructor; the other states are assigned by the
         * reply listeners.
         */
        public enum TransactionState{
       	 	PaymentTransactionStateInit,
        		PaymentTransactionStatePurchasing,
        		PaymentTransactionStatePurchased,
        		PaymentTransactionStateFailed,
        		PaymentTransactionStateRestored
        	
        }


        public TransactionState getState() {
       	 return state;
        }
        public void setState(TransactionState state) {
       	 this.state = state;
        }


        /**
         * Used for newly queued payments: state Init, no server result.
         */
        public TFPaymentTransaction(TFPayment payment)
        {
                m_payment = payment;

                state = TransactionState.PaymentTransactionStateInit;
                
                this.setM_payment(m_payment);

        }


        /**
         * Leaves state null until the caller sets it; payment is null for history entries and the
         * result is null for failed or restored replies.
         */
        public TFPaymentTransaction(TFPayment payment, TFPayTransactionResult tfPayTransactionResult)
            {
                m_payment = payment;

                m_tfPayTransactionResult = tfPayTransactionResult;
              
                this.setM_payment(m_payment);
                this.setM_tfPayTransactionResult(m_tfPayTransactionResult);

            }





		public TFPayment getM_payment() {
			return m_payment;
		}


		public void setM_payment(TFPayment m_payment) {
			this.m_payment = m_payment;
		}


		public TFPayTransactionResult getM_tfPayTransactionResult() {
			return m_tfPayTransactionResult;
		}


		public void setM_tfPayTransactionResult(
				TFPayTransactionResult m_tfPayTransactionResult) {
			this.m_tfPayTransactionResult = m_tfPayTransactionResult;
		}
        
        
   }
