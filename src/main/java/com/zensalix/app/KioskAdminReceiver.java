package com.zensalix.app;

import android.app.admin.DeviceAdminReceiver;

// Приёмник Device Admin — даёт приложению права администратора устройства.
public class KioskAdminReceiver extends DeviceAdminReceiver {}
