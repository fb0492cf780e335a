package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * One purchase of a value-added service, paid by text messages to the operator's billing number.
 * The numbers are not in the code: they come from the application properties SMS-Address (the
 * paid messages) and SMS-Free-Address / SMS-Free-Body (the free message that subscribes to game
 * news). Without SMS-Free-Address or SMS-Free-Body there is no free message.
 */
final class PaymentRequest {

    // Every paid message costs 2 yuan.
    private static final int PRICE = 2;

    byte messageCount;
    int charges;
    String title;
    String description;
    String successText;
    String failureText = "短信发送失败，是否重新发送？";
    SmsMessage freeMessage;

    private String address;
    private boolean freeSent;

    PaymentRequest(byte task, GameDisplay canvas) {
        MIDlet midlet = canvas.getMidlet();
        address = midlet.getAppProperty("SMS-Address");
        freeMessage = new SmsMessage(midlet.getAppProperty("SMS-Free-Address"), midlet.getAppProperty("SMS-Free-Body"));
        switch (task) {
            case 13:
                messageCount = 2;
                title = "【购买20000G游戏币】";
                description = "立即获得20000G游戏币。";
                successText = "购买成功，获得了20000G游戏币！";
                break;
            case 18:
                messageCount = 2;
                title = "【开通双倍经验】";
                description = "开通后战斗获得的经验翻倍。";
                successText = "双倍经验已开通！";
                break;
            case 21:
                messageCount = 2;
                title = "【角色连升3级】";
                description = "队伍中所有角色立即提升3级。";
                successText = "所有角色已连升3级！";
                break;
            case 22:
                messageCount = 2;
                title = "【物品掉落概率翻倍】";
                description = "开通后战斗中物品掉落的概率翻倍。";
                successText = "物品掉落概率翻倍已开通！";
                break;
            case 25:
                messageCount = 1;
                title = "【战斗胜利】";
                description = "立即获得本场战斗的胜利。";
                successText = "获得了本场战斗的胜利！";
                break;
            case 27:
                // On success handleTask shows its own text for this task.
                messageCount = 1;
                title = "【复活】";
                description = "所有角色复活并升1级，获得本场战斗的胜利。";
                break;
            case 31:
                messageCount = 1;
                title = "【继续游戏】";
                description = "发送短信后即可继续游戏。";
                successText = "可以继续游戏了！";
                break;
            default:
                // Task 15 has no caller.
                messageCount = 1;
                title = "【增值服务】";
                description = "";
                successText = "服务已开通！";
                break;
        }
        charges = messageCount * PRICE;
        description = description + "信息费共" + charges + "元，";
    }

    /**
     * Sends the next n messages, the free one first, and returns 0 when all of them went out;
     * a paid message carries the task number as its text.
     */
    int send(byte task, byte n) {
        for (int i = 0; i < n; i++) {
            boolean free = !freeSent && freeMessage.address != null && freeMessage.body != null;
            MessageConnection connection = null;
            try {
                connection = (MessageConnection) Connector.open("sms://" + (free ? freeMessage.address : address));
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(free ? freeMessage.body : String.valueOf(task));
                connection.send(message);
            } catch (Exception e) {
                return 1;
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (free) {
                freeSent = true;
            }
        }
        return 0;
    }
}
