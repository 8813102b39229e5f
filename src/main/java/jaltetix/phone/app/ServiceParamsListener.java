/*
 * Handles the reply to the app-login request sent by GipApplication.logAPPLogin. When the task
 * succeeded with a handler, it walks the response's message items and saves the text of each
 * recognised login key into the "paramsOfService" preferences. GipApplication.getServiceParam
 * reads that same file, so later calls return the server's texts instead of the resource defaults.
 */
package jaltetix.phone.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jaltetix.phone.task.GuestRequestTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.model.MessageItem;
import jaltetix.phone.model2.ResponseXmlHandler;

import java.util.List;

final class ServiceParamsListener implements TaskListener {
    final GipApplication application;
    final GuestRequestTask task;

    ServiceParamsListener(GipApplication application,
            GuestRequestTask task) {
        this.application = application;
        this.task = task;
    }
   
    @Override
    public void onFinished() {

        if (task.getHandler() != null && task.isSucceeded()) {
        	// 接收client service參數回覆
            ResponseXmlHandler xmlHandler = (ResponseXmlHandler) task.getHandler();
            List<MessageItem> messageItems = xmlHandler.messages;
            
            //將回傳的參數放到暫存中
            SharedPreferences paramPre = application.getSharedPreferences("paramsOfService", Context.MODE_PRIVATE);
            for(int i=0 ; i<messageItems.size() ; i++){
            	String xmlTag = messageItems.get(i).tag;
            	String xmlText = messageItems.get(i).text;
            	// Empty or null texts are skipped, keeping any value stored earlier or the
            	// resource default.
            	if(!TextUtils.isEmpty(xmlText)) {
            		// Only these five keys are stored and other tags are ignored. Each match
            		// writes through its own editor with apply, which saves in the background.
            		if("webpac.AppLogin.idHint".equals(xmlTag)) {
            			paramPre.edit().putString(xmlTag,xmlText).apply();
            		} else if("webpac.AppLogin.pwdHint".equals(xmlTag)) {
            			paramPre.edit().putString(xmlTag,xmlText).apply();
            		} else if("webpac.AppLogin.btnLink.Message".equals(xmlTag)) {
            			paramPre.edit().putString(xmlTag,xmlText).apply();
            		} else if("webpac.AppLogin.btnLink.Url".equals(xmlTag)) {
            			paramPre.edit().putString(xmlTag,xmlText).apply();
            		} else if("webpac.AppLogin.Message".equals(xmlTag)) {
            			paramPre.edit().putString(xmlTag,xmlText).apply();
            		}
            	}
            }
            
            new StringBuilder("getStatus:").append(xmlHandler.status).append(",getMsg:").append(xmlHandler.msg);
            for(int i=0 ; i<messageItems.size() ; i++){
            	new StringBuilder("getTag:").append(messageItems.get(i).tag).append(",getText:").append(messageItems.get(i).text);
            }
        }
    }
}
