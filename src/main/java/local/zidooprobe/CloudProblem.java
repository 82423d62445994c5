/*
 * Turns cloud-access failures into user-facing Chinese messages and decides whether an operation
 * that failed with one of them may be retried.
 */
package local.zidooprobe;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

final class CloudProblem {
  static String message(Throwable error) {
    if (error instanceof CloudSession.Expired) return CloudSession.MESSAGE;
    if (error instanceof CloudTaskPage.Invalid) return error.getMessage();
    if (error instanceof CloudRequestGate.CoolingDown) return "115 暂时限制访问，已暂停请求，请稍后重试";
    // API code 800001 gets the file-gone message, and every other API failure gets a generic
    // try-again text.
    if (error instanceof Cloud115Client.ApiFailure)
      return ((Cloud115Client.ApiFailure) error).code == 800001
          ? "影片文件已不在云盘，请重新准备播放或移除记录"
          : "115 暂未完成此次操作，请稍后重试或选择其他版本";
    if (error instanceof Cloud115Client.HttpFailure) {
      int code = ((Cloud115Client.HttpFailure) error).code;
      if (code == 429) return "115 请求较频繁，已暂停访问，请稍后重试";
      return code == 401 || code == 403 ? "115 暂时拒绝访问，请稍后重试或重新连接账号" : "云盘服务暂时不可用，请稍后重试";
    }
    if (error instanceof SocketTimeoutException) return "连接云盘超时，请检查网络后重试";
    if (error instanceof UnknownHostException || error instanceof ConnectException || error instanceof SSLException)
      return "暂时无法连接云盘，请检查网络后重试";
    if (error instanceof JSONException) return "云盘返回的信息暂时无法识别，请稍后重试";
    // Only a plain IOException, not a subclass, passes its own non-null message through;
    // subclasses not matched above fall through to the later checks.
    if (error.getClass() == IOException.class && error.getMessage() != null) return error.getMessage();
    if (error instanceof OfflineFlow.NotReady) return error.getMessage();
    return "影片暂未准备好，请重试或选择其他版本";
  }

  static boolean retryable(Throwable error) {
    // Session expiry, cooling down, task-page, JSON, API and HTTP failures are final, while
    // timeouts, connection, TLS and any other error count as retryable.
    return !(error instanceof CloudTaskPage.Invalid) && !(error instanceof JSONException) && !(error instanceof Cloud115Client.ApiFailure)
        && !(error instanceof CloudRequestGate.CoolingDown) && !(error instanceof CloudSession.Expired)
        && !(error instanceof Cloud115Client.HttpFailure);
  }
}
