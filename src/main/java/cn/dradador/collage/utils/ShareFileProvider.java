package cn.dradador.collage.utils;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
