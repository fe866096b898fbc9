/*
 * Routes purchase requests to the MiCommplatform SDK. onMessage records the product code and sets
 * a pending flag under the object's lock. It posts this object to the UI thread only when no flag
 * was already pending, so a burst of requests collapses into one run(). run() clears the flags and
 * starts a payment, logging in first if needed. finishLoginProcess retries the payment after a
 * successful login, and finishPayProcess logs the outcome and clears the pending code.
 */
package net.brinevio.reaper.game;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.UUID;

import mojo.Platform;

public final class XiaomiPaymentManager extends Notifier implements OnLoginProcessListener, OnPayProcessListener, Runnable {
   private static XiaomiPaymentManager instance;
   /**
    * Shared by onMessage, the UI-thread run() and the SDK callbacks; only the latest code is kept.
    */
   private static String pendingProductCode;
   /**
    * Bit 4 marks a pending payment, and zero means no run() is queued; it is read and written
    * under the instance lock.
    */
   private static volatile int pendingFlags;
   private boolean loggedIn;

   public static XiaomiPaymentManager getInstance() {
      if(instance == null) {
         instance = new XiaomiPaymentManager();
      }

      return instance;
   }

   public static void initSdk() {
      MiAppInfo appInfo = new MiAppInfo();
      appInfo.setAppId("YOUR_APP_ID");
      appInfo.setAppKey("YOUR_APP_KEY");
      appInfo.setAppType(MiGameType.offline);
      appInfo.setOrientation(ScreenOrientation.horizontal);
      MiCommplatform.Init(Platform.activity, appInfo);
   }

   @Override
   public final void onFlush() {
      this.start();
   }

   @Override
   public final void onClose() {
      if(!this.isEnabled()) {
         this.pause();
      } else {
         this.resume();
      }
   }

   @Override
   public final void onMessage(String productCode) {
      if(!this.isEnabled()) {
         // While disabled, the request is only logged and never queued.
         this.logWarning(productCode);
      } else {
         pendingProductCode = productCode;
         boolean needsDispatch;
         synchronized(this) {
            // Only the caller that finds no flag set posts run(); later callers just add their bit
            // to the request already queued.
            needsDispatch = pendingFlags == 0;
            pendingFlags |= 4;
         }

         if(needsDispatch) {
            Platform.activity.runOnUiThread(this);
         }

      }
   }

   @Override
   public final void run() {
      int flags;
      synchronized(this) {
         // Taking and clearing the flags together lets the next onMessage post a fresh run().
         flags = pendingFlags;
         pendingFlags = 0;
      }

      if((flags & 4) != 0) {
         this.startPayment(pendingProductCode);
      }

   }

   private void startPayment(String productCode) {
      // Without a login the payment waits: finishLoginProcess calls back here with the pending
      // code once login succeeds.
      if(!this.loggedIn) {
         MiCommplatform.getInstance().miLogin(Platform.activity, this);
      } else {
         // Each purchase gets a fresh random order id and a quantity of one.
         String orderId = UUID.randomUUID().toString();
         MiBuyInfoOffline buyInfo = new MiBuyInfoOffline();
         buyInfo.setCpOrderId(orderId);
         buyInfo.setProductCode(productCode);
         buyInfo.setCount(1);
         MiCommplatform.getInstance().miUniPayOffline(Platform.activity, buyInfo, this);
      }
   }

   @Override
   public final void finishLoginProcess(int result, MiAccountInfo accountInfo) {
      if(result == 0) {
         this.loggedIn = true;
         this.startPayment(pendingProductCode);
      } else {
         // A failed login goes through the payment result path, so it is logged and the pending
         // code is cleared.
         this.finishPayProcess(-18003);
      }

   }

   @Override
   public final void finishPayProcess(int result) {
      switch(result) {
      // Results 0 and -18005 take the info path; every other result logs a warning.
      case -18005:
      case 0:
         this.logInfo(pendingProductCode);
         break;
      default:
         this.logWarning(pendingProductCode);
         break;
      }

      pendingProductCode = null;
   }
}
