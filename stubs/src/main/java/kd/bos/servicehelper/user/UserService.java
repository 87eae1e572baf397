// Stand-in for the host platform: the user service handed to FilterBuilder (no behaviour needed).
package kd.bos.servicehelper.user;

public class UserService {
}
