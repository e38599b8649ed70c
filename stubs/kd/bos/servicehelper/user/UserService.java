// Stand-in of the host platform API (kd.bos): the user service handed to permission checks (answers for the current user).
package kd.bos.servicehelper.user;

public class UserService {

    public long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}
