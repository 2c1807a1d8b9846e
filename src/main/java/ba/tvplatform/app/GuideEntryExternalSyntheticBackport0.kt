package ba.tvplatform.app
