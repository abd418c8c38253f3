package com.pelnolor.ssdl.channel;

public enum CmdType {

	CodeScanning, //二维码扫描
	Photograph,  //拍摄
	ExecuteSQL, //执行sql
	QuerySQL,   // 查询sql
	Slices, //切片上传
	Location, //定位
	DownloadInfomation,//下载信息
	GetUserInfo,//获取登录用户信息
	GetTime,//获取服务器时间
	TriggerSynchronization,//触发同步操作
	SwitchAccount,//切换账号
	RefreshWarrant,//刷新授权码
	ModifyPassword,//修改密码
	ClearCache,//清除缓存
	UpdateVersion,//版本更新
	GetVersion,//获取版本信息
	GetPassword,//获取密码
    DownloadNotInsertDB,//下载信息不入库类型
    UploadInformation,//上传信息
    GetChart,//获取图表信息
    DecodeBase64_picture,//获取Base64图片
    DownloadPicture,//下载图片
    CreateQrCode,//生成二维码
    DownloadAttachment,//下载附件
    PhotoSelect,//选择图片
    Share,//分享
    DownloadFile,//下载文件
    PlayMedia,//播放音频
    SelectFile ,//选择文件
    PlayVideo//播放视频
}
