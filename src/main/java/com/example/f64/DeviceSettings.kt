/*
 * Holds one immutable set of device settings in three groups (UFS, eMMC and UART), each field with
 * a default, so a bare constructor call gives the full default set. Callers change single values
 * with copy() and named arguments, which leaves every other field at its current value.
 */
package com.example.f64

/**
 * Equality, hashCode, toString, copy and componentN are all built from every constructor property
 * in declared order, so reordering parameters changes destructuring and positional construction.
 */
data class DeviceSettings(
    // General UFS
    val ufs_din_dout_polarity: Int = 0,
    val ufs_termination: Int = 0,
    val ufs_powersave: Int = 0,
    val ufs_refclk: Long = 2,
    val ufs_isp_mode: Int = 0,
    val ufs_gear: Int = 5,
    val ufs_vcc_on_delay: Int = 0,
    val ufs_skip_detect: Int = 0,
    val ufs_vcc_val: Int = 11,
    val ufs_rate: Int = 0,
    val ufs_mphy_skt_voltage: Int = 2,
    val ufs_mphy_isp_voltage: Int = 27,
    val ufs_mphy_kiox_voltage: Int = 92,
    val ufs_txn_val: Int = 0,

    // eMMC default parameters
    val emmc_cmd0_arg: Long = 0,
    val emmc_cmd1_arg: Long = 0x40FF8080,
    val emmc_skip_detect: Int = 0,
    val emmc_vcc_on_delay: Int = 200,
    val emmc_clk_pre: Int = 3,
    val emmc_clk_post: Int = 5,
    val emmc_hs_en: Int = 0,
    val emmc_data_width: Int = 0,
    val emmc_sam_boot: Int = 0,
    val emmc_sam_boot_cmd1_arg: Long = 0,

    // eMMC Power Levels
    val emmc_vcc_val: Int = 7,
    val emmc_vccq_val_init: Int = 14,
    val emmc_vccq_val_hs: Int = 14,

    // UART default parameters
    val uart_vio_val: Int = 31,
    val uart_baud_val: Int = 13,
    val uart_data_bits_val: Int = 3,
    val uart_stop_bits_val: Int = 0,
    val uart_parity_val: Int = 0,
    val uart_flow_control_val: Int = 0,
    val uart_delay_val: Int = 2
)
